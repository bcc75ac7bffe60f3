/*
 * Runs on the IntentService worker thread, which handles one intent at a time. onHandleIntent
 * reads the file through readMap, and a found map is stored with AudioCacheService.putCacheMap
 * before anything is broadcast, so the result is only sent once the map is in place. The action is
 * the fixed prefix followed by the result word. The incoming intent is passed on to
 * AudioCacheSaver.sendResult.
 */
package com.mivorio.dev794332.app991582;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's private file named by extra.FILENAME into a map, hands it over through
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the extras it
 * was given (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Null when the file doesn't exist.
     */
    static AudioCacheMap readMap(Context context, String fileName) throws IOException {
        File file = context.getFileStreamPath(fileName);
        if (!file.exists()) {
            return null;
        }
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            return AudioCacheMap.read(in);
        } finally {
            // Closing in finally releases the file even when AudioCacheMap.read throws on a short
            // or malformed file.
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.FILENAME");
        // ERROR is kept when readMap throws an IOException, because only the two branches below
        // change the result.
        String result = "ERROR";
        try {
            AudioCacheMap map = readMap(this, fileName);
            if (map == null) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheService.putCacheMap(fileName, map);
                result = "LOADED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        AudioCacheSaver.sendResult(this, "com.mivorio.dev794332.app991582.AudioCacheLoader.broadcast." + result, intent);
    }
}
