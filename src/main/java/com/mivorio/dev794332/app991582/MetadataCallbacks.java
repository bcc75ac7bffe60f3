/*
 * Receives the outcome when MetadataTask.onPostExecute matches no other callback type; the task's
 * boolean result picks the method.
 */
package com.mivorio.dev794332.app991582;

/**
 * Audio549073's callback for all three track-info tasks. A file's task reports success with null
 * statistics. On failure responseBody is the page that was not a status page, or null.
 */
interface MetadataCallbacks {
    void onStreamInfoDownloaded(StreamInfo streamInfo);

    void onDownloadFailed(byte[] responseBody);
}
