/*
 * One-method callback by which tag reading hands back a MediaMetadataRetriever, which the receiver
 * owns.
 */
package com.mivorio.dev794332.app991582;

import android.media.MediaMetadataRetriever;

/**
 * Audio549072's callback for a file's tags: a retriever set to the file, which the callback
 * releases, or null when the file could not be read.
 */
interface ContentMetadataFetchCallback {
    void complete(MediaMetadataRetriever retriever);
}
