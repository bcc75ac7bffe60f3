/*
 * Adapts download callbacks for one AudioItem to the Audio549075 screen. A finished download goes
 * to loadTrackInfo together with the item this listener was built with. A failure never reaches
 * the user from here; at most it records the uri on the screen.
 */
package com.mivorio.dev794332.app991582;

/**
 * Passes stream-info download results to the screen, which shows the track info once it arrives.
 */
final class Audio549075DownloadListener implements Downloader.DownloadListener {
	final AudioItem item;
	final Audio549075 audio;
	
	Audio549075DownloadListener(Audio549075 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override public final void onDownloaded(StreamInfo streamInfo) {
		audio.loadTrackInfo(item, streamInfo);
	}
	
	@Override public final void onError(String uri, int status) {
		switch (status) {
		// Only statuses -3 and -1 keep the uri in lastBadUri. Other statuses are
		// ignored.
		case -3:
		case -1:
			audio.lastBadUri = uri;
			break;
		}
	}
}
