/*
 * Shows dialog 2 for an item with no fetched tags. It removes dialog 3, clears the owner's fetch
 * state, takes title and description from the item, empties the other fields and resets the scroll
 * to 0.
 */
package com.mivorio.dev794332.app991582;

/**
 * Shows the item with empty track fields when no track info is used.
 */
final class Audio549069TrackInfoRunnable implements Runnable {

	final AudioItem item;

	Audio549069TrackInfoRunnable(Audio549069 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.gettingTrackInfo = null;
		owner.trackInfoScrollY = 0;
		owner.trackInfoTitle = item.title;
		owner.trackInfoYear = "";
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}

	final Audio549069 owner;
}
