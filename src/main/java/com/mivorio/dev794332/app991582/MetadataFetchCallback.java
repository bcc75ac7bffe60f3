/*
 * Gets MetadataTask's info field as it is, with no success flag.
 */
package com.mivorio.dev794332.app991582;

/**
 * Audio549072's callback for a live stream's statistics; null when the fetch failed.
 */
interface MetadataFetchCallback {
    void complete(StreamInfo info);
}
