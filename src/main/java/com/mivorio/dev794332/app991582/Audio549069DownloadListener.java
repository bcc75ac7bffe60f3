/*
 * Passes one item's download result to its owning Audio549069 through onTrackInfoLoaded. On an
 * error it may record the failed URL in the owner's lastBadUri.
 */
package com.mivorio.dev794332.app991582;

/**
 * Download listener for one item that hands results to the owning screen.
 */
final class Audio549069DownloadListener implements Downloader.DownloadListener {

	final AudioItem item;

	Audio549069DownloadListener(Audio549069 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public void onDownloaded(final StreamInfo result) {
		owner.onTrackInfoLoaded(item, result);
	}

	@Override
	public void onError(String actualUrl, int responseCode) {
		// Only codes -3 and -1 record the URL; other codes are ignored.
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadUri = actualUrl;
		}
	}

	final Audio549069 owner;
}
