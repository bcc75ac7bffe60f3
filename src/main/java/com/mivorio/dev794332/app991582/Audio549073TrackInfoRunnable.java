package com.mivorio.dev794332.app991582;

final class Audio549073TrackInfoRunnable implements Runnable {

final Audio549073 this_;
final AudioItem item;

Audio549073TrackInfoRunnable(Audio549073 audio, AudioItem audioItem) {
    this_ = audio;
    item = audioItem;
}

/**
 * This shows only the item's title and description. Artist, album and year are cleared so earlier
 * values do not carry over.
 */
@Override
public final void run() {
    this_.removeDialog(3);
    this_.pendingTask = null;
    this_.pendingItem = null;
    this_.trackInfoScrollY = 0;
    this_.trackInfoTitle = item.title;
    this_.trackInfoArtist = "";
    this_.trackInfoAlbum = "";
    this_.trackInfoYear = "";
    this_.trackInfoShoutcast = "";
    this_.trackInfoDescription = item.description;
    this_.showingTrackInfo = true;
    this_.showDialog(2);
}
}
