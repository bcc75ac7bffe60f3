/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The working list lives in a static field, so it
 * outlasts each service instance: a load or an expand replaces it, and expand and save read it.
 * Every step records a PlaylistStatus both in a volatile field and in SharedPreferences, so the
 * static helpers can read the state from any ContextWrapper. A cancel request is handled on the
 * main thread in onStartCommand, which flags the job and cancels the live loader or expander while
 * the worker thread may still be busy. An expand or save needs a current list first, from a load
 * or from setCurrentPlaylist.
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

public class Audio549072_PlaylistManager extends IntentService {

    /**
     * Request actions; onHandleIntent handles LOAD, EXPAND and SAVE, and CANCEL takes effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev794332.app991582.Audio549072.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev794332.app991582.Audio549072.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev794332.app991582.Audio549072.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev794332.app991582.Audio549072.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev794332.app991582.Audio549072.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev794332.app991582.Audio549072.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev794332.app991582.Audio549072.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev794332.app991582.Audio549072.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev794332.app991582.Audio549072.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action strings, so getActionPrefix does not match
     * them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app991582.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app991582.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev794332.app991582.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app991582.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app991582.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app991582.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app991582.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app991582.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app991582.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding the last status name under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.mivorio.dev794332.app991582.Audio549072.PlaylistManager";

    public Audio549072_PlaylistManager() {
        super("Audio549072_PlaylistManager");
    }

    /**
     * Static, so the list survives the service stopping itself once its queue is empty.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so it must be set before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader holds the list being written, so it is not marked cancelled; in
        // any other status a pending or running load is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread, so this cancel reaches a job already running
            // in onHandleIntent. The intent still goes to super, which queues it; onHandleIntent
            // does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load the playlist from the given file and broadcast whether it was loaded,
                // not loaded, cancelled or could not be read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default age limit is 24*60*60*1000 = 86,400,000 ms, one day. createLoadIntent
                // passes 0, which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                Playlist loadedPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after the load returns. A list that was loaded
                    // is then thrown away and currentPlaylist is left as it was; the status
                    // becomes CANCELLED_LOADING.
                    if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Null means the file was missing, stale or unreadable, or the loader failed; the
                // status extra tells which.
                if (loadedPlaylist == null) {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever loadPlaylist last set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoaded);
                } else {
                    if (loadedPlaylist != null) {
                        Intent loaded = new Intent();
                        loaded.setAction(ACTION_PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting, so a receiver calling getCurrentPlaylist sees
                        // the new list.
                        currentPlaylist = loadedPlaylist;
                        loaded.putExtra(EXTRA_FILENAME, filename);
                        loaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcaster.sendBroadcast(loaded);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current list; with none, the error broadcast at the
                // end of this branch carries neither file nor id.
                final Playlist list = Audio549072_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    final String playlistId = list.id;
                    Playlist expandedPlaylist = null;
                    // A missing extra gives id 0, which is not a valid resource, so getStringArray
                    // throws instead of returning an empty array.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveTo = intent.getStringExtra(EXTRA_FILENAME);
                    // A null saveTo passes this test. With the flag set, savePlaylist then rejects
                    // the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveTo)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the job before any expander is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, list.id);
                        return;
                    } else {
                        if (list != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                // Kept in the field so onStartCommand or onDestroy can cancel it
                                // while expand runs.
                                expander = new Playlist.PlaylistExpander(list.id, list.title);
                                if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles  = res.getStringArray(titlesResId);
                                    final String[] descriptions  = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes  = res.getStringArray(typesResId);
                                    // A local reference keeps hold of the instance being set up.
                                    final Playlist.PlaylistExpander currentExpander = expander;
                                    // Only the tracks come from the resource arrays; base URL,
                                    // cache dir, user agent and referer carry over from the current
                                    // list.
                                    currentExpander.baseUrl = list.baseUrl;
                                    currentExpander.cacheDir = list.cacheDir;
                                    currentExpander.userAgent = list.userAgent;
                                    currentExpander.referer = list.referer;
                                    currentExpander.folder = list.folder;
                                    // The four arrays are passed in the same order as read. The
                                    // built list becomes the expanded playlist unless the cancel
                                    // check below discards it.
                                    expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes)
                                                                    .build();
                                }
                            }
                        }
                    }

                    // A cancel during expand discards the result and leaves currentPlaylist as the
                    // list from before expansion.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Figure out whether we should save the expanded list.
                    // We only want to save if all is well.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the list as it was before expansion, since
                        // currentPlaylist is replaced only below.
                        AudioService.onPlaylistExpanded(list);
                        // Broadcast that the playlist has been expanded.
                        if (expandedPlaylist != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(ACTION_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as on load.
                            currentPlaylist = expandedPlaylist;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expanded);
                        }
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread after the expanded broadcast, so the
                            // status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, saveTo);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current list makes savePlaylist report ERROR_SAVING.
                Playlist playlist = Audio549072_PlaylistManager.currentPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a list only when the loader ends neither cancelled nor failed and the file's
     * timestamp is within maxAge. The status becomes FRESH, STALE, ERROR_LOADING or NOT_FOUND;
     * after a cancel it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Create a new loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // Try to load the playlist
            try {
                // Taken before loading, so time spent reading the file does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // Example: maxAge 86,400,000 with a timestamp two hours old gives age
                    // 7,200,000, which is within the limit, so FRESH. A timestamp in the future
                    // gives a negative age, so STALE. With maxAge at zero or below, any age is
                    // accepted.
                    if (maxAge <= 0 || ((age >= 0) && (age <= maxAge))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called before onHandleIntent checks for cancellation, so AudioService
                        // can get a list that is later discarded.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to get its
                // own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return  playlist;
    }

    /**
     * Wraps the list in a new loader that writes it to targetName. The result is a saved
     * broadcast, or an error broadcast carrying the target name.
     */
    private void savePlaylist(Playlist playlist, String targetName) {
        boolean saved = false;
        if (playlist != null && targetName != null  &&  !"".equals(targetName)) {
            // Create a new list marked to be saved.
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a cancel from onStartCommand marks this save
            // loader cancelled; onDestroy skips that while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            // Try to save the playlist
            try {
                loader.save(this, targetName);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                final Intent saveComplete = new Intent();
                saveComplete.setAction(ACTION_PLAYLIST_SAVED);
                saveComplete.addCategory(Intent.CATEGORY_DEFAULT);
                saveComplete.putExtra(EXTRA_FILENAME, targetName);
                broadcaster.sendBroadcast(saveComplete);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on every failure path: null list, null or empty name, or an IOException from
        // save.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(targetName, null);
        }
    }

    /**
     * commit() writes synchronously, so getStatus called from another component sees the new value
     * once this returns. The field copy is what the broadcasts report.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences statusStore = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (statusStore != null) {
            final SharedPreferences.Editor editor = statusStore.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Matches the prefix of the request and result actions, not of the extra keys.
     */
    static public String getActionPrefix() {
        return "com.mivorio.dev794332.app991582.Audio549072.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN until a status has been stored. valueOf throws if the stored name is not a
     * PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences statusStore = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (statusStore != null) {
            if (statusStore.contains("STATUS")) {
                status = PlaylistStatus.valueOf(statusStore.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Like the other helpers, this reads the stored status, which stays as last written after the
     * service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Intent to load the playlist
     * @param context a context
     * @param toLoad name of file to read playlist from 
     * @return the intent to use with Context.startService() to load the playlist
     * @see Context#startService(Intent)
     */
    static Intent createLoadIntent(Context context, String toLoad) {
        // An explicit component intent, so only this service receives it.
        final Intent intent = new Intent(Audio549072_PlaylistManager.ACTION_LOAD, null,
                                                    context, Audio549072_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, toLoad);
        // Zero disables the age check in loadPlaylist, so a file of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status extra is always present. The file and id extras are added only when non-null, so
     * receivers must allow for either to be missing.
     */
    private void broadcastError(String playlistFile, String playlistId) {
        final Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (playlistFile != null) {
            error.putExtra(EXTRA_FILENAME, playlistFile);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }

}
