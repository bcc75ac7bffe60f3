/*
 * Receives a metadata task's result for one AudioItem and turns it into the Audio549073 track info
 * fields. It ends the pending lookup, fills the title, artist, album, year and description, and
 * then opens dialog 2 from them.
 */
package com.mivorio.dev794332.app991582;

final class Audio549073TrackInfoCallback implements DialogCallback {

final Audio549073 audio;
final AudioItem item;

Audio549073TrackInfoCallback(Audio549073 audio, AudioItem audioItem) {
    this.audio = audio;
    item = audioItem;
}

/**
 * Called with null when no track info was found. The fields are then cleared so details from a
 * previously shown track do not carry over.
 */
@Override
public final void onTrackInfo(TrackInfo trackInfo) {
    audio.removeDialog(3);
    audio.pendingTask = null;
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
    // This path carries no server statistics, so the shoutcast section of the dialog is always
    // hidden.
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Every field is set before showDialog(2), so the dialog is built from them.
    audio.showingTrackInfo = true;
    audio.trackInfoScrollY = 0;
    audio.showDialog(2);
}
}
