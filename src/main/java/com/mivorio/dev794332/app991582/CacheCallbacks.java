/*
 * Groups the cache listener interfaces; StatusListener hears a file's new CacheState.
 */
package com.mivorio.dev794332.app991582;

/**
 * Callbacks of the audio cache.
 */
public interface CacheCallbacks {
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState state);
    }
}
