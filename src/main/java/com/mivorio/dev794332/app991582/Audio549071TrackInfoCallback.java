/*
 * Fills Audio549071's track-info fields and opens dialog 2. Title and description always come from
 * the AudioItem and Shoutcast is always cleared. Artist, album and year come from the TrackInfo,
 * or are blanked when it is null.
 */
package com.mivorio.dev794332.app991582;

final class Audio549071TrackInfoCallback implements DialogCallback
{
    private final Audio549071 audio;
    private final AudioItem item;

    Audio549071TrackInfoCallback(Audio549071 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        // Wipes the previous track's values before any field is reassigned.
        Audio549071.clearTrackInfo(audio);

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
        // applyTrackInfo runs only after every field is assigned, so it sees this item's values.
        Audio549071.applyTrackInfo(audio);
        audio.showingTrackInfo = true;
        Audio549071.resetTrackInfoScroll(audio);
        audio.showDialog(2);
    }
}
