package com.mivorio.dev794332.app991582;

final class Audio549073DownloadListener implements Downloader.DownloadListener {

    final Audio549073 this_;
    final AudioItem item;

    Audio549073DownloadListener(Audio549073 audio, AudioItem audioItem) {
        this_ = audio;
        item = audioItem;
    }

    @Override
    public final void onError(String message, int connectionStatusCode) {
        // Only these two codes record the message in lastBadHtml. Every other failure is ignored
        // here.
        if ((connectionStatusCode == -3)
                || (connectionStatusCode == -1)) {
            this_.lastBadHtml = message;
        }

    }

    @Override
    public final void onDownloaded(StreamInfo result) {
        this_.loadTrackInfo(item, result);
    }
}
