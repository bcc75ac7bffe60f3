/*
 * Subclasses fill info, tags or responseBody in doInBackground and return whether they read
 * anything. onPostExecute then finds the callback's interface by instanceof, in a fixed order, and
 * delivers those fields to it. The MediaMetadataRetriever in tags belongs to the task until it is
 * handed to a ContentMetadataFetchCallback. Otherwise it is released after extraction or on
 * cancel.
 */
package com.mivorio.dev794332.app991582;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track-info tasks (Downloader, AssetMetadataTask, HttpMetadataTask). The
 * screens keep the running one so that cancelling the progress dialog stops it; a cancelled task
 * calls nothing back. The work runs in the background and the callback the screen gave hears of
 * it on the main thread.
 */
abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Boolean> {

    /**
     * Typed Object because callers pass one of several unrelated interfaces; onPostExecute
     * dispatches on its runtime type.
     */
    final Object callback;
    /** A station's statistics (Downloader). */
    StreamInfo info;
    /** A file's tags (the tag tasks); handed to a ContentMetadataFetchCallback, else released here. */
    MediaMetadataRetriever tags;
    /** The page that was not a status page, if one came. */
    byte[] responseBody;

    MetadataTask(Object callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Boolean read) {
        // When a callback implements more than one interface, the first matching branch wins and
        // the others are not called.
        if (callback instanceof ContentMetadataFetchCallback) {
            ((ContentMetadataFetchCallback) callback).complete(tags);
        } else if (callback instanceof DialogCallback) {
            // A DialogCallback gets null when no tags were read. Otherwise it gets artist, album
            // and year, and extractMetadata may return null for any of them.
            TrackInfo trackInfo = null;
            if (tags != null) {
                trackInfo = new TrackInfo();
                trackInfo.artist = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                trackInfo.album = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                trackInfo.year = tags.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // Released right after extraction, since a DialogCallback receives only the copied
                // strings.
                release(tags);
            }
            ((DialogCallback) callback).onTrackInfo(trackInfo);
        } else if (callback instanceof MetadataTaskCallback) {
            ((MetadataTaskCallback) callback).onComplete(info, info != null ? info.getSongTitle() : null);
        } else if (callback instanceof MetadataFetchCallback) {
            ((MetadataFetchCallback) callback).complete(info);
        } else if (read) {
            ((MetadataCallbacks) callback).onStreamInfoDownloaded(info);
        } else {
            ((MetadataCallbacks) callback).onDownloadFailed(responseBody);
        }
    }

    @Override
    protected void onCancelled(Boolean read) {
        // onPostExecute does not run for a cancelled task, so a retriever filled before
        // cancellation is freed here instead.
        if (tags != null) {
            release(tags);
        }
    }

    /**
     * Static so HttpMetadataTask can free a retriever whose setDataSource failed before it was
     * stored in tags.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing is left to free
        }
    }
}
