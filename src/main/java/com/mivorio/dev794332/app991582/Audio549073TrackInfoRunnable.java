/*
 * Opens the track info dialog for an item from its own title and description alone, with no
 * lookup. It first ends the pending lookup state, the same steps the metadata callback takes.
 */
package com.mivorio.dev794332.app991582;

final class Audio549073TrackInfoRunnable implements Runnable {

final Audio549073 audio;
final AudioItem item;

Audio549073TrackInfoRunnable(Audio549073 audio, AudioItem audioItem) {
    this.audio = audio;
    item = audioItem;
}

/**
 * This shows only the item's title and description. Artist, album and year are cleared so earlier
 * values do not carry over.
 */
@Override
public final void run() {
    audio.removeDialog(3);
    audio.pendingTask = null;
    audio.pendingItem = null;
    // The dialog opens scrolled to the top.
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
