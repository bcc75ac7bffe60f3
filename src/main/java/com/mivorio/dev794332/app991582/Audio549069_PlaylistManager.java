/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome by local broadcast. LOAD reads a file through PlaylistLoader and rejects results older
 * than a maximum age. EXPAND builds a fuller playlist from four string-array resources through
 * PlaylistExpander and can save it afterwards. SAVE writes the current playlist. The static
 * currentPlaylist carries the playlist between requests, so EXPAND and SAVE rely on an earlier
 * LOAD or setCurrentPlaylist. Every step is recorded by setStatus in SharedPreferences, where the
 * static getStatus helpers read it; CANCEL is handled early in onStartCommand.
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

public class Audio549069_PlaylistManager extends IntentService {

	/**
	 * Mirrored to SharedPreferences by setStatus; this field feeds the STATUS extra of broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread and read on the worker thread. It is only ever set to true, so later
	 * LOAD or EXPAND requests in the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives the service instance and is shared with callers through the accessors
	 * below.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app991582.Audio549069.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio549069_PlaylistManager() {
		super("Audio549069_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistLoader holds the saver, so it is not cancelled and the write can
		// finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread right away, whereas onHandleIntent would see
		// CANCEL only after the current job ends. Handling it here lets the running loader or
		// expander stop mid-work.
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and later reaches the empty CANCEL branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILENAME");
				// The default maximum age is 24 hours (86,400,000 ms) when the extra is absent.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading returns, so a playlist loaded
					// meanwhile is discarded and CANCELLED_LOADING is broadcast instead.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so that receivers can fetch it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						newIntent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILENAME", filename);
						newIntent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(newIntent);
					}
					else {
						Intent newIntent = new Intent();
						newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						newIntent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.STATUS", status.name());
						newIntent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(newIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// All four resource ids are read unconditionally, so an EXPAND intent needs
					// valid string-array ids for each.
					int filesResId = intent.getIntExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveIt = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								playlistExpander.baseUrl = playlist.baseUrl;
								playlistExpander.cacheDir = playlist.cacheDir;
								playlistExpander.userAgent = playlist.userAgent;
								playlistExpander.referer = playlist.referer;
								playlistExpander.folder = playlist.folder;
								String[] filesList = resources.getStringArray(filesResId);
								String[] titlesList = resources.getStringArray(titlesResId);
								String[] descriptionsList = resources.getStringArray(descriptionsResId);
								String[] trackTypesList = resources.getStringArray(trackTypesResId);
								expandedPlaylist = playlistExpander.expand(filesList, titlesList, descriptionsList, trackTypesList).build();
							}
						}
					}
                    // Cancellation during expansion takes precedence over any result that was
                    // built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
					if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            newIntent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(newIntent);
                        }
                        // savePlaylist moves the status on to SAVED or ERROR_SAVING and sends its
                        // own broadcast.
                        if (saveIt) {
							savePlaylist(expandedPlaylist, filename);
							return;
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Reached when no playlist was loaded or set beforehand; the error carries no
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Time is taken before loading, so the load's own duration does not count toward
				// the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A max age of 0 or less accepts any file. With 86,400,000 ms, a file saved
                    // two hours ago (age 7,200,000) is FRESH. A future timestamp gives a negative
                    // age and is treated as STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The saver is kept in playlistLoader, which lets onDestroy tell from SAVING that it must
		// not cancel it.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			// Save data to file
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent newIntent = new Intent();
			newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			newIntent.addCategory(Intent.CATEGORY_DEFAULT);
			newIntent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(newIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when the save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so other components calling getStatus see the new value at
	 * once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev794332.app991582.Audio549069.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev794332.app991582.Audio549069.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			// The stored text must match an enum constant name, because valueOf rejects any other
			// string.
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}



	/**
	 * A max age of 0 disables the age check, so any readable file loads as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio549069_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}


	/**
	 * The error broadcast always carries the current status; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

}
