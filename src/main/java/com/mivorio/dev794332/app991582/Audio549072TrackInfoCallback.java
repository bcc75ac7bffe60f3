/*
 * Fills Audio549072's track-info fields from a TrackInfo, using empty artist, album and year when
 * it is null, then opens dialog 2. The metadataTask and pendingItem references are dropped first.
 */
package com.mivorio.dev794332.app991582;

final class Audio549072TrackInfoCallback implements DialogCallback
{
    private final Audio549072 audio;
    private final AudioItem item;

    Audio549072TrackInfoCallback(Audio549072 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingItem = null;

        audio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The flag is raised before dialog 2 opens.
        audio.showingTrackInfo = true;
        // Resets the scroll position to 0 so the dialog starts at the top for the new track.
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
    }
}
