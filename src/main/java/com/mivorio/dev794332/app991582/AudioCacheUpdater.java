/*
 * Marks one cache entry as fully downloaded in a stored cache map, on a background IntentService
 * thread. It takes the map held in memory under the AUDIO_CACHE_FILENAME name, else reads it from
 * that file, else starts an empty one. It then changes the KEY entry, writes the whole map back
 * through AudioCacheSaver and broadcasts the result.
 */
package com.mivorio.dev794332.app991582;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Its one action, SET_DOWNLOADED, records a finished download in the stored map of a cache file that is not the current one:
 * the map handed over under that name, else the one in its file, else a new one. Broadcasts SAVED
 * or ERROR with the extras it was given (KEY, PATH, AUTOPLAY, ...).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = AudioCacheLoader.readMap(this, fileName);
            }
            if (map == null) {
                map = new AudioCacheMap(null);
            }
            // Only the last path component is kept: PATH /x/cache/a1.mp3 stores a1.mp3.
            map.setFileName(key, new File(path).getName());
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.setFinished(key, true);
            // Any IOException from reading or writing leaves result at ERROR; the broadcast below
            // is sent either way.
            AudioCacheSaver.writeMap(this, fileName, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioCacheSaver.sendResult(this, "com.mivorio.dev794332.app991582.AudioCacheUpdater.broadcast." + result, intent);
    }
}
