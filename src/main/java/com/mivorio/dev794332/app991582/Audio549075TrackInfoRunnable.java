/*
 * Builds dialog 2 for one AudioItem without any fetched info. It removes dialog 3, resets the
 * screen's metadata, fills the title and description from the item and blanks every other field,
 * then refreshes and shows the dialog.
 */
package com.mivorio.dev794332.app991582;

/**
 * Shows dialog 2 with only the title and description filled. The other fields are blank.
 */
final class Audio549075TrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio549075 audio;
	
	Audio549075TrackInfoRunnable(Audio549075 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override public final void run() {
		audio.removeDialog(3);
		audio.clearTrackMetadata();
		// The dialog is prepared before the fields are filled, which is the reverse of
		// Audio549075TrackInfoCallback.
		audio.prepareMetadataDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackMetadata();
		// As in the callback, the flag is set before showDialog(2) runs.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
