/*
 * Mutable record kept for each URL in an AudioCacheMap; a new one starts at NONE, unfinished, with
 * an empty file name and progress 0.
 */
package com.mivorio.dev794332.app991582;

/**
 * One entry of an AudioCacheMap: the state of a URL's download and the name of its file in the
 * cache directory.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * True once the file has been downloaded completely.
     */
    public boolean finished;
    public String fileName = "";
    /**
     * Stored play position.
     */
    public int progress;

    /**
     * Returns a new instance on every call, so a change to one item never reaches another.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
