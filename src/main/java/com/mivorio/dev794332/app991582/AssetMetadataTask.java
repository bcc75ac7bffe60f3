/*
 * Reads the media tags of one asset in the background with MediaMetadataRetriever. On success the
 * retriever is stored in the inherited tags field, and the asset descriptor is closed on every
 * path.
 */
package com.mivorio.dev794332.app991582;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file. Executed with the asset's descriptor, which it closes.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(ContentMetadataFetchCallback callback) {
        super(callback);
    }

    AssetMetadataTask(DialogCallback callback) {
        super(callback);
    }

    @Override
    protected Boolean doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            tags = retriever;
        } catch (RuntimeException e) {
            // When setDataSource throws, the retriever is released and never stored, so tags is
            // not set by this run.
            release(retriever);
        }
        try {
            file.close();
        } catch (IOException e) {
            // the tags are read already
        }
        // The result is true only when tags holds a retriever.
        return tags != null;
    }
}
