/*
 * Keeps an in-memory map of cached audio items for one current cache file and runs four helper
 * services through local broadcasts. FileDownloader fetches URLs, AudioCacheSaver writes a map
 * out, AudioCacheLoader reads one in or merges it, and AudioCacheUpdater records downloads for a
 * cache file that is no longer current. Requests arrive as intents in onStartCommand or as direct
 * calls through the binder. The inner receivers take the results, update cacheMap, the pending URL
 * set and the download counter, and rebroadcast them as AudioCache events. Maps reach the saver
 * and loader through the static cacheMaps registry keyed by file name. The service stays in the
 * foreground while downloads are active, and it saves the current map when the last one ends.
 */
package com.mivorio.dev794332.app991582;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheCallbacks. Clients reach the public final methods through the binder returned by
 * onBind, and they also work when the service is only started with intents.
 */
public class AudioCacheService extends Service implements CacheCallbacks {
    /**
     * Name of the SharedPreferences group that holds the "notfound_" flags. markNotFound writes
     * these flags and mergeFile reads them.
     */
    private static final String LOAD_STATUS_GROUP = "AudioCacheService";
    /**
     * Static registry from cache file name to map, so it outlives any one service instance.
     * putCacheMap creates it on first use, so it is null until then. startSaver puts a map here
     * before it starts the saver, and a map found here after a LOADED broadcast is adopted by
     * mergeLoadedFile or setCurrentFile.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the save in flight, or "" when none. It is null until registerSaverReceiver runs.
     * startSaver sets it, and the saver receiver clears it on a SAVED, CANCELLED or ERROR result
     * for that name.
     */
    private String savingName;
    /**
     * Name of the normal (non-merge) load in flight, or "" when none. startLoader sets it, and the
     * loader receiver clears it when that load ends. Merge loads never touch it.
     */
    private String loadingName;
    /**
     * "" means no cache file has been chosen yet. switchToFile takes its first-file path in that
     * case, and saves of an empty name are ignored.
     */
    private String currentFileName = "";
    /**
     * When non-empty, the saver receiver starts a load of this name as soon as the tracked save
     * ends, whether it succeeded, was cancelled or failed.
     */
    private String pendingLoadName = "";

    /**
     * A null receiver field means that receiver is not registered. The register methods and
     * onDestroy both rely on this.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns the delete results an AudioCacheMap reports into DELETED or ERROR broadcasts. It is
     * attached to every map this service adopts: the initial one, maps taken over in
     * setCurrentFile, and merged maps.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, toPath);
            } else {
                // The error text is a string resource formatted with the target path, and the
                // source URI is sent as FILE.
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Package-private and created at construction. onDestroy sets it to null, and the public
     * delegate methods check for that.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * isDirty compares these two times. lastLoadTime also moves forward on every map status
     * change, so it serves as the time of the last change. For example, with a load at 1000, a
     * save at 1200 and a status change at 1500, the map is dirty because 1500 > 1200.
     */
    private long lastSaveTime;
    private long lastLoadTime;
    /**
     * URLs handed to FileDownloader or reported as DOWNLOADING. Every removal sets it back to null
     * once it is empty, and isPending treats null as empty.
     */
    private Set<String> pendingUrls;

    /**
     * Number of downloads started by startDownload that have not yet ended. Each terminal result
     * for a pending or current URL lowers it, and it is clamped at zero. Reaching zero saves a
     * dirty map and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for the foreground notification and every
     * progress update.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional outside listener. mapStatusListener notifies it after sending its own broadcast,
     * and only when it is non-null.
     */
    private CacheCallbacks.StatusListener statusListener;

    /**
     * In-process broadcast channel, set in onCreate. Every register method and broadcast helper
     * needs it, so onCreate must run first.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the receivers are registered, because each register method calls it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // one getNotificationBuilder uses. Low importance, secret lockscreen visibility and no
        // badge, lights or vibration keep the progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the EMPTY sentinel, so the service always starts with its own
        // map that reports to mapListener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // mapStatusListener is initialised with the other fields during construction, so it
        // already exists here even though it is declared further down. Attaching it makes every
        // status change mark the map dirty and be broadcast.
        cacheMap.statusListener = mapStatusListener;
        // Registers all four receivers before any request is handled, so results of work started
        // from this service are not missed.
        registerDownloaderReceiver();
        registerSaverReceiver();
        registerLoaderReceiver();
        registerUpdaterReceiver();
    }

    /**
     * Listens for the five FileDownloader results. The null check keeps a second registration of
     * the same receiver from happening.
     */
    private void registerDownloaderReceiver() {
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app991582.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev794332.app991582.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev794332.app991582.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev794332.app991582.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app991582.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
    }

    /**
     * Registering also resets savingName to "", so startSaver compares against a defined value
     * instead of null.
     */
    private void registerSaverReceiver() {
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app991582.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app991582.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app991582.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingName = "";
            }
        }
    }

    /**
     * Resets loadingName to "" for the same reason as the saver registration, since startLoader
     * compares names with it.
     */
    private void registerLoaderReceiver() {
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app991582.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev794332.app991582.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev794332.app991582.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app991582.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingName = "";
            }
        }
    }

    /**
     * Receives the outcome of SET_DOWNLOADED requests that the downloader receiver forwards to
     * AudioCacheUpdater.
     */
    private void registerUpdaterReceiver() {
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app991582.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app991582.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app991582.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Handles only results whose FILENAME matches savingName. A result for a save that startSaver
     * has since replaced is ignored. Each of the three outcomes frees the save slot and then
     * starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app991582.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.FILENAME");
                if (file != null && file.equals(savingName)) {
                    // From here on, isDirty returns false until a load or a status change sets a
                    // later lastLoadTime.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(file);
                    savingName = "";
                    // A queued load starts only after the save has ended, and the name is cleared
                    // so it runs once.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app991582.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.FILENAME");
                if (file != null && file.equals(savingName)) {
                    broadcastCancelled(file);
                    savingName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app991582.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.FILENAME");
                if (file != null && file.equals(savingName)) {
                    // Sends the generic error, which carries an empty FILE, rather than the file
                    // name.
                    broadcastError();
                    savingName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. Merge loads carry MERGE_AND_DELETE and come from mergeFile.
     * Normal loads come from startLoader and are tracked by loadingName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app991582.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // A merge folds the loaded map into the current one. LOADED is broadcast only
                    // if mergeLoadedFile found the map, and loadingName stays as it is because
                    // merges never set it.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app991582.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeLoadedFile(file)) {
                            lastLoadTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFileName)) {
                        setCurrentFile(file, true);
                        if (file.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        // Stamps the load time, so the loaded state counts as newer than the last
                        // save.
                        lastLoadTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingName = "";
                    } else if (file.equals(loadingName)) {
                        // A load of another file only frees the slot; its map stays in cacheMaps.
                        loadingName = "";
                    }
                }
            } else if ("com.mivorio.dev794332.app991582.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel is reported only for the tracked normal load.
                String file = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.FILENAME");
                if (file != null && file.equals(loadingName)) {
                    broadcastCancelled(file);
                    loadingName = "";
                }
            } else if ("com.mivorio.dev794332.app991582.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app991582.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            } else if ("com.mivorio.dev794332.app991582.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app991582.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingName)) {
                        broadcastError();
                        loadingName = "";
                    }
                }
            }
        }
    }

    /**
     * AudioCacheUpdater reports here after it writes a download into a cache file other than the
     * current one. KEY is the source URL and PATH is the local file. Only URLs in pendingUrls
     * affect the download counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app991582.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.KEY");
                if (key != null && key.length() > 0) {
                    String outputPath = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.PATH");

                    // Fires the autoplay PendingIntent carried by the result before any
                    // bookkeeping. CanceledException means its owner revoked it, and it is
                    // ignored.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app991582.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app991582.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException pe) {
                                // Nothing to do here
                            }
                        }
                    }
                    // A pending URL is removed from the set and lowers the counter. A URL that is
                    // not pending is only rebroadcast as DOWNLOADED.
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, outputPath);
                        activeDownloads--;
                        // Clamps at zero so a stray result cannot drive the count negative. The
                        // last download ending saves a dirty map, and stopForeground(true) removes
                        // the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, outputPath);
                    }
                }
            } else if ("com.mivorio.dev794332.app991582.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update sends no broadcast of its own and only does the
                // pending and counter bookkeeping.
                final String key = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app991582.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * AUDIO_CACHE_FILENAME names the cache file that was current when startDownload sent the
     * request. Events for a URL are ignored unless that file is still current or the current map
     * has an entry for the URL. The one exception is DOWNLOADED for a non-current file, which is
     * forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String file = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.AUDIO_CACHE_FILENAME");
            // Computed once, so every branch below judges "current" by the same comparison.
            boolean isCurrent = (file != null && file.equals(currentFileName));

            // Marks the item DOWNLOADING and records the URL as pending. The set holds one copy
            // even if startDownload already added it.
            if ("com.mivorio.dev794332.app991582.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(fromUrl)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.TO_PATH");
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
                        addPendingUrl(fromUrl);
                        broadcastDownloading(fromUrl, toPath);
                    }
                }
            }
            if ("com.mivorio.dev794332.app991582.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(fromUrl)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.TO_PATH");
                        // Sets the finished flag before the status, so a listener reacting to
                        // DOWNLOADED sees a finished item.
                        cacheMap.setFinished(fromUrl, true);
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app991582.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app991582.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException pe) {
                                    // Nothing to do here
                                }
                            }
                        }
                        // Read before the URL is removed from pendingUrls, because isPending would
                        // return false after the removal and the counter would never drop.
                        boolean wasPending = (isCurrent || isPending(fromUrl));
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUrl, toPath);
                        // For example, with two active downloads, the first completion leaves 1
                        // and the service stays in the foreground. The second brings it to 0,
                        // which saves a dirty map and stops the foreground.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the branch above handled the URL. It needs a non-empty
                    // file name, URL and path before it hands the record to the updater.
                    if (!isCurrent) {
                        // The download belongs to another cache file, so let the updater record it there
                        String toPath = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.TO_PATH");
                        if (file != null && !file.isEmpty()) {
                            if (fromUrl != null && !fromUrl.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    // The request targets AudioCacheUpdater explicitly. It first
                                    // copies every incoming extra, then sets the file name, KEY
                                    // and PATH that the updater receiver reads back. ContextCompat
                                    // starts it as a foreground service from Android O on.
                                    Intent setDownloaded = new Intent("com.mivorio.dev794332.app991582.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        setDownloaded.putExtras(intent.getExtras());
                                    }
                                    setDownloaded.putExtra("com.mivorio.dev794332.app991582.extra.AUDIO_CACHE_FILENAME", file);
                                    setDownloaded.putExtra("com.mivorio.dev794332.app991582.extra.KEY", fromUrl);
                                    setDownloaded.putExtra("com.mivorio.dev794332.app991582.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, setDownloaded);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app991582.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Shows only the last path segment. '/' is tried first and '\\' only if there is
                // no '/'. For example, "/a/b/song.mp3" gives "song.mp3", "song.mp3" stays as it
                // is, and a null path gives "".
                String fromUrl = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(fromUrl)) {
                        long read = intent.getLongExtra("com.mivorio.dev794332.app991582.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev794332.app991582.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.TO_PATH");
                        String shortFileName = "";
                        if (toPath != null) {
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                shortFileName = toPath.substring(pos + 1);
                            } else {
                                shortFileName = toPath;
                            }
                        }

                        // Reuses the shared builder and the same id as startForeground, so the
                        // foreground notification is updated in place. Missing byte extras default
                        // to 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(shortFileName)
                                .setProgress((int) total, (int) read, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev794332.app991582.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(fromUrl)) {
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || (isPending(fromUrl))) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUrl);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app991582.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0) {
                    if (isCurrent || cacheMap.hasEntry(fromUrl)) {
                        cacheMap.setStatus(fromUrl, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev794332.app991582.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev794332.app991582.extra.ERROR_MESSAGE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (isCurrent || isPending(fromUrl)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUrl);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * START and SET_ITEM do nothing here beyond making sure onCreate has run. START_NOT_STICKY
     * means the system does not recreate the service after killing it unless intents are still
     * waiting for delivery.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev794332.app991582.AudioCache.action.START")) {
            // nothing to do

        } else if (action.equals("com.mivorio.dev794332.app991582.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // startSaver ignores the request. ONLY_IF_CHANGED skips the save unless isDirty
            // reports a change.
            String file = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.FILENAME");
            if ((file == null || file.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                file = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev794332.app991582.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveCacheFile(file);
            }
        } else if (action.equals("com.mivorio.dev794332.app991582.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to the current file name as SAVE_CACHE. startLoader ignores
            // an empty name and repeats of a load already in flight.
            String file = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.FILENAME");
            if ((file == null || file.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                file = currentFileName;
            }
            startLoader(file);
        } else if (action.equals("com.mivorio.dev794332.app991582.AudioCache.action.SET_ITEM")) {
            // nothing to do

        } else if (action.equals("com.mivorio.dev794332.app991582.AudioCache.action.DOWNLOAD")) {
            // The AUTOPLAY_INTENT extra may be absent, and startDownload then sends no autoplay
            // intent to the downloader.
            String fromUrl = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev794332.app991582.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev794332.app991582.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app991582.extra.AUTOPLAY_INTENT");

            startDownload(fromUrl, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev794332.app991582.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.FROM_URI");
            deleteCachedFile(fromUrl);
        }

        return START_NOT_STICKY;
    }

    /**
     * Saves only when something changed after the last save. With no current file, startSaver does
     * nothing.
     */
    private void saveCurrentIfChanged() {
        if (isDirty()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Saves without the dirty check. This is used when switching away from a file.
     */
    private void saveCacheFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * The map is stored in the registry under fileName before the saver starts, so the saver can
     * look it up by the FILENAME extra. A repeat request for the name already being saved is
     * dropped. A different name replaces savingName, so the receiver then ignores the earlier
     * save's result.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(savingName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    AudioCacheService.putCacheMap(fileName, cacheMap);
                    intent.putExtra("com.mivorio.dev794332.app991582.extra.FILENAME", fileName);
                    savingName = fileName;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }

    }

    /**
     * Sets loadingName before starting the service, so a second call for the same name is dropped
     * until the result arrives. A queued load of the same name is cleared, so it does not run
     * again after a save.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev794332.app991582.extra.FILENAME", fileName);
                loadingName = fileName;
                startService(intent);
                if (fileName.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * A null map removes the entry. An empty name is ignored. ConcurrentHashMap accepts no null
     * keys or values, and these checks keep nulls out.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the registry exists, or when no map is stored for the
     * name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * Asks AudioCacheLoader for a merge load. It skips files flagged as not found and the current
     * file. loadingName is left alone, so a merge neither blocks nor is blocked by a normal load,
     * and its result takes the MERGE_AND_DELETE branches of the loader receiver.
     */
    public final void mergeFile(String fileName) {
        if (fileName.length() > 0) {
            boolean isNotFound = false;
            if (fileName.length() > 0) {
                // Reads the same preferences group and "notfound_" key format that markNotFound
                // writes.
                SharedPreferences preferences = getSharedPreferences(LOAD_STATUS_GROUP, MODE_PRIVATE);
                if (preferences != null) {
                    // True if the file was previously not found, so there's no point in trying to merge it again now
                    isNotFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!isNotFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev794332.app991582.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev794332.app991582.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * apply() writes the flag asynchronously. Later reads from this process still see the new
     * value at once through the same SharedPreferences object.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.LOAD_STATUS_GROUP, MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    // Merges the loaded map of another file into the current one and deletes that file's stored copy
    private boolean mergeLoadedFile(String file) {
        // The current file is never merged into itself. Without a loaded map in the registry,
        // nothing changes and the method returns false.
        if (file != null && file.length() > 0 && !file.equals(currentFileName)) {
            AudioCacheMap fileCache = getCacheMap(file);
            if (fileCache != null) {
                // The loaded map takes over this service's listeners, so its status and delete
                // events are handled like those of the map it replaces.
                fileCache.deleteListener = mapListener;
                fileCache.statusListener = mapStatusListener;
                // The old current map's entries are merged into the loaded map, and then the
                // loaded map becomes the current one under the current name. The next save
                // therefore writes the combined entries to the current file.
                if (fileCache != cacheMap && cacheMap != null) {
                    fileCache.merge(cacheMap);
                }
                cacheMap = fileCache;
                putCacheMap(currentFileName, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The stored copy is deleted in the background, and the outcome is ignored.
                File storedFile = getFileStreamPath(file);
                String storedPath = storedFile.getAbsolutePath();
                if (storedFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                            // the result is not used
                        }
                    }).execute(storedPath);
                }
                // Flags the source as not found because its stored copy is now being deleted, so
                // later mergeFile calls skip it. The source is then dropped from the registry.
                markNotFound(this, file);
                if (file != null && file.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(file);
                }
                // Returns true once the map was merged, whether or not a stored copy existed to
                // delete.
                return true;
            }
        }
        return false;
    }

    /**
     * With no registered map, an empty map is created, registered and loaded. Otherwise the
     * registered map is adopted, and with merge set the in-memory entries are merged into it.
     * LocalBroadcastManager delivers on the main thread, so a LOADED result cannot be handled
     * before currentFileName is set at the end.
     */
    private void setCurrentFile(String file, boolean merge) {
        AudioCacheMap fileCache = getCacheMap(file);
        if (fileCache == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = mapStatusListener;
            putCacheMap(file, cacheMap);
            startLoader(file);
        } else {
            fileCache.deleteListener = mapListener;
            fileCache.statusListener = mapStatusListener;
            if (merge && (cacheMap != null && fileCache != cacheMap)) {
                fileCache.merge(cacheMap);
            }
            cacheMap = fileCache;
        }
        currentFileName = file;
    }

    /**
     * The same name does nothing. On the first switch, when no file is current, the in-memory map
     * merges into the new file's map, so entries added before any file was chosen are kept. Later
     * switches register and save the old file's map first, then switch without merging. With
     * cacheMap null, it switches directly.
     */
    public final void switchToFile(String file) {
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(file, true);
                    return;
                }
                putCacheMap(currentFileName, cacheMap);
                saveCacheFile(currentFileName);
            }
            setCurrentFile(file, false);
        }
    }


    /**
     * A status change or load after the last save makes the map dirty. For example, a save at 2000
     * and a load at 1800 give false, while a status change at 2100 gives true.
     */
    private boolean isDirty() {
        if (lastLoadTime > lastSaveTime) {
            return true;
        }
        return false;
    }

    /**
     * Creates the set on demand, since every removal sets it back to null once it is empty.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Null-safe, so it returns false for a null URL or a missing set.
     */
    final boolean isPending(String fromUrl) {
        return (pendingUrls != null && fromUrl != null && pendingUrls.contains(fromUrl));
    }

    /**
     * Convenience for direct callers: no overwrite and no autoplay.
     */
    public final boolean queueDownload(String fromUrl) {
        return startDownload(fromUrl, false, false, null);
    }

    /**
     * Built once on the "audio_cache" channel as an ongoing notification that alerts only once.
     * Because the builder is shared, a progress bar set by a PROGRESS event stays on it until it
     * is changed again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * An already pending URL returns true without a second request. A URL in the cache whose file
     * exists is marked READY and reported as ALREADY_IN_CACHE. A cached entry whose file is gone
     * falls through to a new download. Without a network it returns false and nothing is queued.
     */
    public final boolean startDownload(final String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUrl)) {
            return true;
        }

        // Built here, but used only if the download is actually handed to FileDownloader below.
        Notification notification = getNotificationBuilder()
                .setContentText("").build();

        boolean result = false;
        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            if (!overwrite && cacheMap.isInCache(fromUrl)) {
                String filePath = cacheMap.getFilePath(fromUrl);
                if (new File(filePath).exists()) {
                    cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUrl, filePath);
                    return true;
                }
            }
            if (NetworkState.isAvailable()) {
                // The counter goes up and the service enters the foreground only here, once the
                // URL is checked and the download is handed to FileDownloader.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(fromUrl, CacheItem.CacheState.QUEUED);
                // Makes sure the cache directory exists. An existing directory is left as it is.
                new File(cacheMap.getDirectory()).mkdirs();
                // The file name is assigned before getFilePath is called below, so TO_PATH points
                // at the new name.
                cacheMap.setFileName(fromUrl, cacheMap.createFileName(fromUrl));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev794332.app991582.extra.FROM_URI", fromUrl);
                intent.putExtra("com.mivorio.dev794332.app991582.extra.TO_PATH", cacheMap.getFilePath(fromUrl));
                intent.putExtra("com.mivorio.dev794332.app991582.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev794332.app991582.extra.AUTOPLAY", autoplay);
                // Tags the request with the file current at this moment. The downloader receiver
                // compares it with currentFileName to tell whether the result still belongs to the
                // current map.
                intent.putExtra("com.mivorio.dev794332.app991582.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev794332.app991582.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev794332.app991582.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev794332.app991582.extra.OVERWRITE", false);
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev794332.app991582.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(intent);

                // Added after the service is started. A DOWNLOADING broadcast adding it again
                // keeps a single entry in the set.
                addPendingUrl(fromUrl);

                result = true;
            }
        }
        return result;
    }

    /**
     * Sends a cancel only for items that are QUEUED or DOWNLOADING. The status, pending set and
     * counter change later, when FileDownloader's CANCELLED broadcast reaches the downloader
     * receiver.
     */
    public final void cancelDownload(String fromUrl) {
        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(fromUrl);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev794332.app991582.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev794332.app991582.extra.FROM_URI", fromUrl);
                intent.putExtra("com.mivorio.dev794332.app991582.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev794332.app991582.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(intent);
            }
        }
    }

    /**
     * Proceeds only when NetworkState reports a network and the URL is in the cache. It then
     * returns true, whatever happens to the file, and the deletion outcome arrives later as a
     * DELETED or ERROR broadcast. When the file is already gone, the entry is reset to READY and
     * not finished, with no broadcast.
     */
    public final boolean deleteCachedFile(final String fromUrl) {
        boolean result = false;
        if (cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            if (NetworkState.isAvailable()) {
                if (cacheMap.isInCache(fromUrl)) {
                    final String outputFile = cacheMap.getFilePath(fromUrl);
                    if (outputFile != null && outputFile.length() > 0) {
                        if (new File(outputFile).exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean result) {
                                    if (result) {
                                        // After onDestroy there is no map left to reset.
                                        if (cacheMap != null) {
                                            // A successful deletion leaves the entry unfinished
                                            // and READY, so a later startDownload fetches it
                                            // again.
                                            cacheMap.setFinished(fromUrl, false);
                                            cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);
                                        }
                                        broadcastDeleted(fromUrl, outputFile);
                                    } else {
                                        broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, outputFile));
                                    }
                                }
                            }).execute(outputFile);
                        } else {
                            cacheMap.setFinished(fromUrl, false);
                            cacheMap.setStatus(fromUrl, CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Every status change of the current map advances lastLoadTime, so isDirty returns true. The
     * change is broadcast as STATUS_CHANGE, then passed to the outside listener if one is set.
     */
    private CacheCallbacks.StatusListener mapStatusListener = new CacheCallbacks.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheState state) {
            lastLoadTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, state);
            }
        }
    };

    /**
     * After onDestroy there is no map, and this returns an empty CacheItem instead of null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * The delegates below forward to the current map, or fall back to false, "" or a no-op once
     * onDestroy has set it to null.
     */
    public final boolean hasEntry(String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(fromUrl);
        }
        return false;
    }

    public final boolean isInCache(String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.isInCache(fromUrl);
        }
        return false;
    }

    public final void setFinished(String fromUri, boolean result) {
        if (cacheMap != null) {
            cacheMap.setFinished(fromUri, result);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final String getFilePath(String fromUrl) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUrl);
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance, through which clients call
        // the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so results that arrive after destruction no longer
        // touch the map or the counters.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is set to null, because startSaver must put the map in the static
        // registry. The saver reads it from there after this instance is gone. savingName was just
        // reset to "", so this save starts even if one for the same file was in flight.
        saveCurrentIfChanged();
        if (cacheMap != null) {
            // Detaches the listeners, so later status or delete events from the map no longer
            // reach this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Sends the state as its enum name string together with the item's file name.
     */
    private void broadcastStatusChange(String fileName, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app991582.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app991582.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev794332.app991582.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast helpers below all send through the local manager with the default category, so
     * only receivers in this process get them.
     */
    private void broadcastDownloading(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app991582.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app991582.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev794332.app991582.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app991582.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app991582.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev794332.app991582.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app991582.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app991582.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app991582.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app991582.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev794332.app991582.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app991582.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app991582.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app991582.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app991582.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app991582.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app991582.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev794332.app991582.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra. Receivers get no file name or message, only the fact that
     * something failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app991582.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app991582.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for delete failures. FILE holds the source URI here, not a cache file name.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app991582.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev794332.app991582.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev794332.app991582.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }
}
