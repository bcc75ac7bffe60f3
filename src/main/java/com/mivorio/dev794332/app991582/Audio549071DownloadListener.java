package com.mivorio.dev794332.app991582;

/**
 * Forwards a finished download to Audio549071.loadTrackInfo; an error keeps the uri only for
 * codes -3 and -1.
 */
final class Audio549071DownloadListener implements Downloader.DownloadListener
{
    private final Audio549071 audio;
    private final AudioItem item;

    Audio549071DownloadListener(Audio549071 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onDownloaded(StreamInfo result)
    {
        Audio549071.loadTrackInfo(audio, item, result);
    }

    @Override
    public void onError(String uri, int errorCode)
    {
        // Other codes leave lastBadUri unchanged.
        if (errorCode == -3 || errorCode == -1)
            audio.lastBadUri = uri;
    }
}
