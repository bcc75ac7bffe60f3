/*
 * Connects a Downloader run for one AudioItem to the Audio549073 screen. A finished download
 * passes the StreamInfo and the remembered item to loadTrackInfo, and failures only leave a trace
 * through the lastBadUri record.
 */
package com.mivorio.dev794332.app991582;

final class Audio549073DownloadListener implements Downloader.DownloadListener {

    final Audio549073 audio;
    final AudioItem item;

    Audio549073DownloadListener(Audio549073 audio, AudioItem audioItem) {
        this.audio = audio;
        item = audioItem;
    }

    @Override
    public final void onError(String uri, int connectionStatusCode) {
        // Only these two codes record the uri in lastBadUri. Every other failure is ignored
        // here.
        if ((connectionStatusCode == -3)
                || (connectionStatusCode == -1)) {
            audio.lastBadUri = uri;
        }

    }

    @Override
    public final void onDownloaded(StreamInfo result) {
        audio.loadTrackInfo(item, result);
    }
}
