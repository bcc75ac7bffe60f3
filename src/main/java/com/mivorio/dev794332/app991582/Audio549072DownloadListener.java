package com.mivorio.dev794332.app991582;

/**
 * Forwards a finished download to Audio549072.showStreamInfo; an error keeps its uri only for
 * codes -3 and -1.
 */
final class Audio549072DownloadListener implements Downloader.DownloadListener
{
    private final Audio549072 audio;
    private final AudioItem item;

    Audio549072DownloadListener(Audio549072 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onDownloaded(StreamInfo result)
    {
        audio.showStreamInfo(item, result);
    }

    @Override
    public void onError(String uri, int errorCode)
    {
        // Other codes leave lastBadUri unchanged.
        if (errorCode == -3 || errorCode == -1)
            audio.lastBadUri = uri;
    }
}
