/*
 * Groups the artist, album and year strings of one track.
 */
package com.mivorio.dev794332.app991582;

/**
 * The tags of a track, as the track info dialog shows them.
 */
final class TrackInfo {
    String artist;
    String album;
    String year;
}
