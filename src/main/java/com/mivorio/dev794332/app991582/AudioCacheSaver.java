/*
 * Saves an AudioCacheMap to app-private storage on a background IntentService and reports the
 * outcome as a local broadcast. onHandleIntent reads the file name from the FILENAME extra and
 * asks AudioCacheService for the map held under that name. It writes the map with writeMap and
 * then broadcasts an action ending in SAVED or ERROR. enterForeground, writeMap and sendResult are
 * static, and AudioCacheUpdater calls them in the same order: foreground on create, write, then
 * result.
 */
package com.mivorio.dev794332.app991582;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService handed over under extra.FILENAME into the app's private
 * file of that name and broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The foreground notification goes up as soon as the service is created, before any intent
        // is handled.
        enterForeground(this);
    }

    /**
     * Started with startForegroundService, so the service shows a notification at once.
     */
    static void enterForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setShowWhen(false)
                        .build());
    }

    static void writeMap(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces an existing file of that name rather than appending, so the file
        // holds only this map.
        DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, MODE_PRIVATE));
        try {
            map.write(out);
        } finally {
            // Closing in finally releases the file even when map.write throws; the IOException
            // still reaches the caller.
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR stays when no map is held under that name or when the write fails.
        String result = "ERROR";
        if (map != null) {
            try {
                writeMap(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A result is broadcast for every request, whether or not the save worked.
        sendResult(this, "com.mivorio.dev794332.app991582.AudioCacheSaver.broadcast." + result, intent);
    }

    /**
     * Broadcasts a result that carries all extras of the request.
     */
    static void sendResult(Context context, String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra of the request lets a receiver match the reply to what it asked, for
        // example by FILENAME.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
}
