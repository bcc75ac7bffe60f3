/*
 * Opens dialog 2 for an AudioItem without any fetched metadata. Only the item's title and
 * description are shown, and the artist, album, year and Shoutcast fields are blank.
 */
package com.mivorio.dev794332.app991582;

final class Audio549071TrackInfoRunnable implements Runnable
{
    private final Audio549071 audio;
    private final AudioItem item;

    Audio549071TrackInfoRunnable(Audio549071 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run()
    {
        audio.removeDialog(3);
        Audio549071.clearTrackInfo(audio);
        // The scroll is reset before the fields are filled here, unlike the callback, which resets
        // after applying.
        Audio549071.resetTrackInfoScroll(audio);

        audio.trackInfoTitle = item.title;

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // applyTrackInfo is called after all six fields are assigned, so it works on this item's
        // values.
        Audio549071.applyTrackInfo(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
