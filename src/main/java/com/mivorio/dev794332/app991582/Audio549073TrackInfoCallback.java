package com.mivorio.dev794332.app991582;

final class Audio549073TrackInfoCallback implements DialogCallback {

final Audio549073 this_;
final AudioItem item;

Audio549073TrackInfoCallback(Audio549073 audio, AudioItem audioItem) {
    this_ = audio;
    item = audioItem;
}

/**
 * Called with null when no track info was found. The fields are then cleared so details from a
 * previously shown track do not carry over.
 */
@Override
public final void onTrackInfo(TrackInfo trackInfo) {
    this_.removeDialog(3);
    this_.pendingTask = null;
    this_.pendingItem = null;
    this_.trackInfoTitle = item.title;
    if (trackInfo != null) {
        this_.trackInfoArtist = trackInfo.artist;
        this_.trackInfoAlbum = trackInfo.album;
        this_.trackInfoYear = trackInfo.year;
    } else {
        this_.trackInfoArtist = "";
        this_.trackInfoAlbum = "";
        this_.trackInfoYear = "";
    }
    this_.trackInfoShoutcast = "";
    this_.trackInfoDescription = item.description;
    // Every field is set before showDialog(2), so the dialog is built from them.
    this_.showingTrackInfo = true;
    this_.trackInfoScrollY = 0;
    this_.showDialog(2);
}
}
