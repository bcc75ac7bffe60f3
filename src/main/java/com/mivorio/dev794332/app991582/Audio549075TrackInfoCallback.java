/*
 * Delivers the fetched TrackInfo for one AudioItem to the screen. The title and description always
 * come from the item, and artist, album and year come from the result. The shoutcast field is
 * always emptied. clearTrackMetadata runs before any field is written, so nothing from an earlier
 * track carries over, and refreshTrackMetadata runs once they are all set.
 */
package com.mivorio.dev794332.app991582;

/**
 * Fills track metadata from the fetched info, then replaces dialog 3 with dialog 2.
 */
final class Audio549075TrackInfoCallback implements DialogCallback {
	final AudioItem item;
	final Audio549075 audio;
	
	Audio549075TrackInfoCallback(Audio549075 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackMetadata();
		audio.trackInfoTitle = item.title;
		// Null info still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackMetadata();
		audio.showingTrackInfo = true;
		// The dialog is prepared only after the fields and showingTrackInfo are set.
		audio.prepareMetadataDialog();
		// Dialog 3 was removed at the start, so only dialog 2 is on screen once this returns.
		audio.showDialog(2);
	}
}
