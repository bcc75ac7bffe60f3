/*
 * Opens dialog 2 for an AudioItem without fetched metadata, with the scroll reset to the top.
 * Title and description come from the item and the other fields are blank; metadataTask and
 * pendingItem are cleared first.
 */
package com.mivorio.dev794332.app991582;

final class Audio549072TrackInfoRunnable implements Runnable
{
    private final Audio549072 audio;
    private final AudioItem item;

    Audio549072TrackInfoRunnable(Audio549072 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run()
    {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoScrollY = 0;

        audio.trackInfoTitle = item.title;

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
