/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService. It reports each outcome through local broadcasts and records a status in shared
 * preferences, which the static helpers read back for any component that has a context. Load reads
 * a playlist file, checks its age and makes it the process-wide current playlist. Expand builds a
 * new playlist from the current one plus string-array resources, replaces it, and may save it.
 * Cancel is acted on in onStartCommand on the main thread, because a queued intent would wait
 * behind the work it is meant to stop.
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

public class Audio549075_PlaylistManager extends IntentService {
	/**
	 * Each action and broadcast name is the prefix plus a suffix. Calling getActionPrefix in these
	 * static initializers works because it only returns a literal.
	 */
	public static final String ACTION_LOAD = getActionPrefix()
			+ "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix()
			+ "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev794332.app991582.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev794332.app991582.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev794332.app991582.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev794332.app991582.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev794332.app991582.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev794332.app991582.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev794332.app991582.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev794332.app991582.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev794332.app991582.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Status is persisted under this preferences file and the STATUS key, so getStatus can read it
	 * even when no instance of the service is alive.
	 */
	private static final String PREFS =
			"com.mivorio.dev794332.app991582.Audio549075.PlaylistManager";
	private static final String STATUS = "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read and change them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only a cancel request sets this flag to true. After that, every later load or expand handled
	 * by the same instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This field is static, so the current playlist outlives the service instance and is shared
	 * with the static accessors.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio549075_PlaylistManager() {
		super("Audio549075_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not cut off a
		// write in progress. A running or pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state
					= Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation happens here, before the intent is queued. It marks the flag, signals the
		// loader and expander, then stops the service. The cancel intent is still passed to super,
		// so it later reaches onHandleIntent, which does nothing with it.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state
							= Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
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
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 1000*60*60*24 = 86,400,000 ms, or one day.
				// createLoadIntent passes 0, which turns the staleness check off.
				final long maxAgeMillis
						= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				// A null or empty filename fails at once with ERROR_LOADING and an error
				// broadcast, and no loader is created.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Cancellation is checked after the load returns and takes priority over any
				// playlist that was produced.
				if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast is sent, so receivers
						// that call getCurrentPlaylist see the new one.
						setCurrentPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status set inside loadPlaylist is forwarded here: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion needs a current playlist. Without one it ends with ERROR_EXPANDING and
				// an error broadcast that has no ids.
				final Playlist currentPlaylist = getCurrentPlaylist();
				String playlistId = null;

				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Each id must name a string array resource. 0 is used when the extra is
					// absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId
							= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId
							= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename forces saving off. A null filename keeps the extra's
					// value, and in that case savePlaylist rejects the save and broadcasts
					// ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander
									= new Playlist.PlaylistExpander(
											currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions
										= resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expander copies the current playlist's base URL, cache
								// directory, user agent, referer and folder, so the new tracks use
								// the same source and storage settings.
								playlistExpander.baseUrl = currentPlaylist.baseUrl;
								playlistExpander.cacheDir = currentPlaylist.cacheDir;
								playlistExpander.userAgent = currentPlaylist.userAgent;
								playlistExpander.referer = currentPlaylist.referer;
								playlistExpander.folder = currentPlaylist.folder;
								
								playlist
										= playlistExpander.expand(
												files, titles, descriptions, trackTypes).build();
							}
						}
					} 

					// This check runs after expansion because onStartCommand or onDestroy may have
					// cancelled the expander while it was running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the pre-expansion playlist held in the local
						// variable, before setCurrentPlaylist replaces it with the expanded one.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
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
				// This saves whatever playlist is current. savePlaylist turns a null playlist or
				// filename into ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here - see onStartCommand.
			}
		}
	}

	/**
	 * A new loader is created and stored in the field, so cancel and destroy can reach it. The
	 * method returns the playlist only when the load succeeds and the playlist is fresh; every
	 * other path returns null with a status set.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The time is captured before the load, so the time spent loading does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);

				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					// A cancelled load returns null and leaves the status at LOADING. The caller
					// detects the cancel through isCancelled.
					return null;
				} else {
					final Playlist playlist;
					// Example: with a maximum age of 86,400,000 and a timestamp 90,000,000 ms
					// before now, the age exceeds the limit and the playlist is stale. A timestamp
					// in the future gives a negative age and is also stale. A maximum age of 0 or
					// less is never stale.
					final long playlistAgeMillis = now - playlistLoader.timestamp;
					final boolean playlistStale = maxAgeMillis > 0
							&& (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis);

					// Optional check of whether playlist is stale or not.
					if (playlistStale) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					return playlist;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	/**
	 * The playlist is wrapped in a new loader held in the field while the status is SAVING, which
	 * is what onDestroy checks. A null playlist, a missing filename or a failed write all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The status is written to the field and to preferences together. commit writes synchronously,
	 * so another component's getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
    }


	static PlaylistStatus getStatus(ContextWrapper c) {
		// If the key has never been written, the result is UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

    	if (prefs != null && prefs.contains(STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
	}

	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These intents pass a maximum age of 0, so the loaded playlist is accepted however old its
	 * timestamp is.
	 */
	static Intent createLoadIntent(final Context c, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, c, Audio549075_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
		return intent;
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the current status name, so receivers can tell a cancel
		// from a failure. The filename and playlist id are added only when they are known.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Action and broadcast names are formed from this prefix. Receivers must use the same
	 * constants to match them.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app991582.Audio549075.PlaylistManager.";
	}
}
