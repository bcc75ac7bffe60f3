/*
 * Reads a remote file's tags with MediaMetadataRetriever in the background and leaves the
 * retriever in the base class's tags field. MetadataTask.onPostExecute then hands the retriever on
 * or extracts from it and releases it.
 */
package com.mivorio.dev794332.app991582;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file by its uri (a remote file). Executed with the uri.
 */
final class HttpMetadataTask extends MetadataTask<String> {

    HttpMetadataTask(ContentMetadataFetchCallback callback) {
        super(callback);
    }

    HttpMetadataTask(DialogCallback callback) {
        super(callback);
    }

    @Override
    protected Boolean doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Passing a header map makes setDataSource treat the string as a network uri; failure
            // shows up as a RuntimeException.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            tags = retriever;
        } catch (RuntimeException e) {
            // On failure the retriever is freed and tags stays null, so the task returns false.
            release(retriever);
        }
        return tags != null;
    }
}
