/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Cancel intents are caught in onStartCommand on the
 * main thread, so they reach a job that is already running. Each step stores a PlaylistStatus in a
 * volatile field and in private SharedPreferences, where the static helpers read it. A loaded or
 * expanded result becomes the static currentPlaylist, which later expand and save jobs take as
 * their input.
 */
package com.mivorio.dev794332.app991582;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio549071_PlaylistManager extends IntentService
{
    /**
     * getActionPrefix is a static method, so field order does not matter; e.g. this yields
     * "com.mivorio.dev794332.app991582.Audio549071.PlaylistManager.action.LOAD".
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so they reach only receivers in this app's
     * process. Every failure path uses ERROR, with STATUS naming the cause.
     */
    private static final String ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";


    private static final String FILENAME = "com.mivorio.dev794332.app991582.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE = "com.mivorio.dev794332.app991582.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String FILES_RES_ID = "com.mivorio.dev794332.app991582.PlaylistManager.extra.FILES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app991582.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app991582.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String TITLES_RES_ID = "com.mivorio.dev794332.app991582.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_ID = "com.mivorio.dev794332.app991582.PlaylistManager.extra.PLAYLIST_ID";

    private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app991582.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String STATUS = "com.mivorio.dev794332.app991582.PlaylistManager.extra.STATUS";

    private static final String PREFS = "com.mivorio.dev794332.app991582.Audio549071.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 * 3600000 = 86,400,000 ms, or one day. The product fits in an int before it widens to
     * long. It is used only as the MAX_AGE default.
     */
    private static final long DAY_IN_MILLISECS = 24 * 3600000;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent writes from the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set in onCreate; every broadcast path depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    private volatile boolean cancelled;

    /**
     * Shared across service instances and callers. LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it as input.
     */
    private static Playlist currentPlaylist;

    public Audio549071_PlaylistManager()
    {
        super("Audio549071_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left alone, because savePlaylist puts the save loader in
        // playlistLoader and sets SAVING. Loads are cancelled by writing the loader's state field
        // directly.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            // Runs on the main thread before the intent is queued, so it reaches a job already
            // running in onHandleIntent. The worker sees the cancel through the cancelled flag and
            // the loader and expander flags.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // The intent still goes to super below and is queued, but the CANCEL branch in
                // onHandleIntent does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any validation, so isLoadingOrExpanding reports the
                // job at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // A missing MAX_AGE defaults to one day. createLoadIntent passes 0, which turns
                // the age check off.
                long maxAge = intent.getLongExtra(MAX_AGE, DAY_IN_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // loadPlaylist returns null on cancel and leaves the status at LOADING; this check
                // turns that into CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist == null) {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notLoadedIntent.putExtra(STATUS, status.name());
                    notLoadedIntent.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else if (playlist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so a receiver calling getCurrentPlaylist sees the
                    // new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(FILENAME, filename);
                    loadedIntent.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on whatever the last LOAD, EXPAND or setCurrentPlaylist stored. With
                // nothing stored, it fails at once with ERROR_EXPANDING.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = source.id;
                // The 0 defaults are not valid resource ids, so callers must send all four arrays;
                // otherwise getStringArray throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(FILENAME);
                // A null filename passes the empty-string test. With SAVE_AFTER_EXPANDING set, it
                // reaches savePlaylist, which then reports ERROR_SAVING after the EXPANDED
                // broadcast.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                Playlist playlist;
                // Catches a cancel that arrived before expansion started and reports
                // CANCELLED_EXPANDING without building anything.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else if (source != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // A new expander is made for each job and stored in the field, so
                        // onStartCommand and onDestroy can cancel it mid-expansion.
                        playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The expander gets the same base URL, cache directory, user agent,
                            // referer and folder as the source.
                            playlistExpander.baseUrl = source.baseUrl;
                            playlistExpander.cacheDir = source.cacheDir;
                            playlistExpander.userAgent = source.userAgent;
                            playlistExpander.referer = source.referer;
                            playlistExpander.folder = source.folder;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // Cancellation is tested before the result, so a cancelled run reports
                // CANCELLED_EXPANDING even when build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told with the source playlist, before currentPlaylist is
                    // replaced by the expanded one.
                    AudioService.onPlaylistExpanded(source);
                    if (playlist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs on this same worker thread, so the SAVED or ERROR_SAVING
                    // broadcast follows EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, loader error, stale data, missing file or IOException; cancel
     * leaves the status at LOADING, a loader error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        // Stored in the field before loading, so a CANCEL from onStartCommand can reach it.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;
        final Playlist playlist;
        try {
            // Taken before load, so age is measured from when loading began.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                playlist = null;
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give delta
                // 90,000,000 > maxAge, so the result is STALE. A future timestamp gives a negative
                // delta, which is also STALE. A maxAge of 0 skips the test.
                long delta = now - playlistLoader.timestamp;
                if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The status is FRESH before AudioService hears of the playlist, so a status
                    // read from that callback already shows success.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Only save when there is a playlist and a file name
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces playlistLoader; because the status is SAVING, onDestroy
            // leaves it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when the playlist or filename is missing, or when the write threw IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        // The field is set first, so broadcastError reads the new status. commit writes
        // synchronously, so getStatus sees the value before the next step.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // Values come from setStatus through name(), which valueOf reverses; an absent key
            // gives UNKNOWN.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted status, so they work from any component without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio549071_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // A MAX_AGE of 0 disables the staleness check, so a saved file loads whatever its age.
        intent.putExtra(MAX_AGE, 0L);
        return intent;
    }

    private void broadcastError(String filename, String playlistId)
    {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is read at send time, so callers set the failure status first. FILENAME and
        // PLAYLIST_ID are added only when non-null.
        errorIntent.putExtra(STATUS, status.name());
        if (filename != null) errorIntent.putExtra(FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Yields "com.mivorio.dev794332.app991582.Audio549071.PlaylistManager.".
     */
    public static String getActionPrefix() { return "com.mivorio.dev794332.app991582.Audio549071.PlaylistManager."; }
}
