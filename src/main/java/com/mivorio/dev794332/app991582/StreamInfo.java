/*
 * Holds one snapshot of a live stream's listener counts, online status, bitrate and song title.
 * parse builds it from the server's status page. A shared empty instance stands for "nothing
 * fetched yet".
 */
package com.mivorio.dev794332.app991582;

/**
 * A live stream's statistics as its server's status page (7.html) reports them:
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
final class StreamInfo {

    /**
     * A single shared instance, which empty() returns, so that a reference comparison can identify
     * it.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    /** 0 when the station is offline, anything else when it is online. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    /** The marker for "nothing fetched"; callers compare it by reference. */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page; null when the page does not hold the seven fields. The song title is
     * the last field and may itself contain commas.
     */
    static StreamInfo parse(String html) {
        // Markup is stripped first. The limit of 7 then stops the split after six commas. For
        // example "<body>12,1,30,100,9,128,A - B, Live</body>" gives title "A - B, Live", 12
        // current and 9 unique listeners.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Pages with fewer than six commas are not status pages, and the caller gets null rather
        // than zeros.
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // Any non-numeric count rejects the whole page, so a partly filled StreamInfo is never
            // returned.
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
