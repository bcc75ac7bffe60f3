package com.mivorio.dev794332.app991582;

/**
 * Shows the item with empty track fields when no track info is used.
 */
final class Audio549069$18 implements Runnable {

	final AudioItem item;

	Audio549069$18(Audio549069 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.checkReceivers();
		// Here controls refresh before infoReady is set.
		owner.updateControls();
		owner.itemTitle = item.title;
		owner.trackTitle = "";
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackExtra = "";
		owner.itemUrl = item.uri;
		owner.updatePlayItem();
		owner.infoReady = true;
		owner.showDialog(2);
	}

	final Audio549069 owner;
}
