/*
 * Called by MetadataTask.onPostExecute with info and its song title, or with null for both when no
 * statistics were read.
 */
package com.mivorio.dev794332.app991582;

/**
 * Audio549069's callback for all three track-info tasks: the station's statistics (null for a
 * file or when the fetch failed) and the title found (stream title or title tag, may be null).
 */
interface MetadataTaskCallback {
    void onComplete(StreamInfo result, String title);
}
