/*
 * Takes the tags read for one item and copies them into the owner's track info fields, then swaps
 * dialog 3 for dialog 2. Title and description always come from the item, the shoutcast text is
 * always emptied, and the dialog opens scrolled to the top.
 */
package com.mivorio.dev794332.app991582;

/**
 * Runs when track info for the item arrives.
 */
final class Audio549069TrackInfoCallback implements DialogCallback {

	final AudioItem item;

	Audio549069TrackInfoCallback(Audio549069 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		// Clearing metadataTask and gettingTrackInfo marks the fetch as finished before the info
		// dialog shows.
		owner.metadataTask = null;
		owner.gettingTrackInfo = null;
		owner.trackInfoTitle = item.title;
		// Null info clears the track fields to empty strings instead of leaving the previous
		// track's values.
		if (trackInfo != null) {
			owner.trackInfoYear = trackInfo.year;
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
		} else {
			owner.trackInfoYear = "";
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoShowing = true;
		owner.trackInfoScrollY = 0;
		owner.showDialog(2);
	}

	final Audio549069 owner;
}
