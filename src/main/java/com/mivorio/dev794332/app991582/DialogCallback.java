/*
 * One-method callback that hands a TrackInfo to whoever opened the track info dialog.
 */
package com.mivorio.dev794332.app991582;

/**
 * Receives a track's tags for the track info dialog; null when none were found.
 */
interface DialogCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
