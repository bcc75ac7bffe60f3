package com.mivorio.dev794332.app991582;

/**
 * Runs when track info for the item arrives.
 */
final class Audio549069$17 implements DialogCallback {

	final AudioItem item;

	Audio549069$17(Audio549069 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.checkReceivers();
		owner.itemTitle = item.title;
		// Null info clears the track fields to empty strings instead of leaving the previous
		// track's values.
		if (trackInfo != null) {
			owner.trackTitle = trackInfo.title;
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
		} else {
			owner.trackTitle = "";
			owner.trackArtist = "";
			owner.trackAlbum = "";
		}
		owner.trackExtra = "";
		owner.itemUrl = item.uri;
		owner.updatePlayItem();
		// infoReady is set before updateControls runs.
		owner.infoReady = true;
		owner.updateControls();
		owner.showDialog(2);
	}

	final Audio549069 owner;
}
