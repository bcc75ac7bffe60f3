/*
 * Runs an audio player screen that lists tracks from string-array resources in a RecyclerView and
 * controls a bound AudioService by starting it with play, pause, stop, skip and rewind requests.
 * The list is built in onCreate or, when the resources need expanding, loaded, expanded and saved
 * by Audio549073_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a playlist
 * shared with the service. AudioServiceReceiver turns service broadcasts into seek bar, time,
 * title and button updates. The binding and receivers live from onStart to onStop, and since the
 * service connects asynchronously, many methods check playlist and audioService for null.
 */
package com.mivorio.dev794332.app991582;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev794332.app991582.AudioService.PlaybackState;
import com.mivorio.dev794332.app991582.CacheItem.CacheState;
import com.mivorio.dev794332.app991582.Playlist.RepeatMode;
import com.mivorio.dev794332.app991582.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the item click and long-click
 * listener handed to PlaylistAdapter, so row taps come back through onItemClick.
 */
public class Audio549073 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {

	private static boolean enabled = true;

	/**
	 * Static, so every instance of this screen asks the same resolver in isParentReachable.
	 */
	private static MivorioActivity.ParentResolver reachability = new MivorioActivity.ParentResolver();

	private int toolbarColor;

	/**
	 * Holds the last text given to setTrackTitle, even when the title view is missing. It is saved
	 * in the instance state, and several places compare it with the no_track string to decide
	 * whether the service's now-playing text may replace it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop, so a reconciliation pass never outlives the started screen.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Uri of the last live stream whose metadata download failed, written by the failure callback.
	 * A matching uri makes the track-info dialog skip the fetch and open with empty stream info.
	 * It is kept in the saved state under "LastBad7Html".
	 */
	volatile String lastBadUri;

	/**
	 * True when the track resources must be expanded by Audio549073_PlaylistManager. The list then
	 * arrives through PlaylistManagerReceiver rather than being built in onCreate, onRestart may
	 * reload or re-expand it, and onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to be played once the playlist and the service are both present;
	 * refreshPlaylistView and the service connection consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity hands over a retained instance for a configuration change and cleared
	 * again in each onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers that a refresh spinner was requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts the spinner when this is set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes the item
	 * and refreshItem stays null.
	 */
	private boolean needRefreshAction;

	private Playlist playlist;
	private CacheCallbacks pendingLoader;
	private SeekBar seekBar;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Switches for the context-menu entries and the toolbar share action. All start on, and both
	 * onCreateItemContextMenu and onContextItemSelected check them, so turning one off hides the
	 * entry and ignores a stale selection.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * View of the track-info dialog, inflated in onCreateDialog. Its scroll offset is read from
	 * here when the instance state is saved.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Texts shown in the track-info dialog. They are saved and restored with the instance state,
	 * so a recreated dialog can be refilled without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched and the task doing it. Both are cleared when the fetch
	 * finishes, fails or is cancelled; onDestroy cancels a running task.
	 */
	AudioItem pendingItem;
	MetadataTask pendingTask;

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it once and the
	 * share texts use it.
	 */
	int appNameId = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerMode streamingMode = PlayerMode.STREAM;

	/**
	 * Track index from the starting intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
	 * once, either in refreshPlaylistView or when the service connects, and reset to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean cacheBound;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart checks both so it does not bind again while a bind is pending, and onStop
	 * unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Visibility the blink runnable applies next to the current-time label; it flips on every
	 * tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so work posted to it from fetch callbacks runs on the thread that
	 * created the activity.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	@Override
	protected boolean isParentReachable() {
		return reachability.canReach(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio549073_activity_title);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched first because onStart registers all three receivers with this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		boolean savedShowingTrackInfo = false;
		setToolbarTitle(R.string.Audio549073_activity_title);

		// The music controls are inflated from a ViewStub. setInflatedId(NO_ID) keeps the inflated
		// layout's own id, so later findViewById calls find the buttons inside it; a null result
		// hides the stub.
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View result = musicControlsStub.inflate();
			if (result == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields and only looked up while null, because
		// updatePlayPauseButtons reuses the same fields.
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = findViewById(R.id.prev);
		if (btn != null) btn.setOnClickListener(this);
		btn = findViewById(R.id.next);
		if (btn != null) btn.setOnClickListener(this);
		btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) btn.setOnClickListener(this);
		btn = findViewById(R.id.indicator_repeat);
		if (btn != null) btn.setOnClickListener(this);

		// The list has no null check here, and later code calls recyclerView.getAdapter()
		// directly, so the layout has to provide R.id.recycler.
		this.recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The app name id is resolved only once per instance; the share texts fall back to it when
		// no track text is available.
		if (appNameId == -1) {
			appNameId = AppUtil.getAppNameId(this);
		}

		boolean lookupPending = false;
		// Restores the track-info dialog texts, the refresh flags and the title shown before
		// recreation; the title is pushed to the view at once through setTrackTitle.
		if (savedInstanceState != null) {
			savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = savedShowingTrackInfo;
			lastBadUri = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null item here means a metadata fetch was running when the state was saved; it
			// later forces the playlist load below to use a max age of 0.
			if (pendingItem != null) lookupPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A recreated screen doesn't start the intent's track again.
		Intent callingIntent = getIntent();
		if (callingIntent != null && savedInstanceState == null) {
			this.autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
			callingIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is already loading or expanding, this screen does not start another
		// load; it waits for the manager's broadcast.
		if (!Audio549073_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio549073_track_types,
					R.array.Audio549073_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The list is loaded from the saved json file. Max age is 0 when the track-info
				// dialog was showing or being fetched, otherwise one day: 60 * 60 * 24 * 1000 =
				// 86,400,000 ms.
				schedulePlaylistLoad(savedShowingTrackInfo || lookupPending ? 0 : 60 * 60 * 24 * 1000);
			} else {
				// A list that needs no expanding is built right away from four parallel resource
				// arrays, using the stored shuffle and repeat modes and this class's name as the
				// playlist id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio549073/playlist_991582_794332_549073";
				Playlist.PlaylistExpander resources = expander.addTracks(this,
						R.array.Audio549073_track_files,
						R.array.Audio549073_track_titles,
						R.array.Audio549073_track_descriptions,
						R.array.Audio549073_track_types);
				resources.source = Playlist.PlaylistSource.AUTOMATIC;
				resources.shuffleMode = loadShuffleMode();
				resources.repeatMode = loadRepeatMode();
				resources.id = getClass().getName();
				playlist = resources.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start while the manager is busy, expandability is still worked out so the
			// refresh item is shown; a restored state already carries both flags.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio549073_track_types,
						R.array.Audio549073_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is started while an expansion is running; if the menu is not built yet,
			// startRefreshAnimation only sets the deferral flag.
			if (Audio549073_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyColorTheme take the text color from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * Start-up colors, replaced by applyColorTheme. textColor marks controls and active modes,
	 * tintColor the shuffle and repeat indicators when their mode is off.
	 */
	private int textColor = -536870913;
	private int tintColor = -536870913;

	/**
	 * With -1, the text color comes from the toolbar theme's foreground, and if that theme
	 * attribute resolves to 0 textColor keeps its previous value; any other value is used as the
	 * text color directly. tintColor is then taken from the theme's secondary color. Buttons and
	 * labels get textColor, while both indicators are reset to tintColor whatever their mode.
	 */
	private void applyColorTheme(int swatchColor) {
		int theme;

		// -1 means: take the text color from the toolbar theme
		if (swatchColor == -1) {
			int toolbarTheme = ThemeHelper.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeHelper.getForegroundColor(ThemeHelper.wrap(this, toolbarTheme));
			}
		} else {
			textColor = swatchColor;
		}

		// tintColor starts equal to textColor so it still has a value when the theme attribute
		// resolves to 0.
		tintColor = textColor;
		theme = ThemeHelper.getResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeHelper.getSecondaryColor(ThemeHelper.wrap(this, theme), textColor);
		}

		ImageView img = findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(textColor);
		}
		tv = findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(textColor);
		}
		img = findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		img = findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		tv = findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(textColor);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int defaultSwatch) {
		// -1 means no toolbar color was found, and the controls keep their current background.
		if (toolbarSwatch != -1) {
			this.toolbarColor = toolbarSwatch;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		// The indicator icons are redrawn afterwards because applyColorTheme has just reset both
		// of them to tintColor, which would hide an active shuffle or repeat mode.
		applyColorTheme(defaultSwatch);
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	private static String getAnalyticsEventName() {
		// Gives "audio_event": "Audio" lower-cased is "audio", and "_event" is appended.
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player mode is read again on every start.
		streamingMode = PodcastPreferences.getPlayerMode(this);
		// The bind uses the START action with player type 0; BIND_AUTO_CREATE creates the service
		// if it is not running. The result arrives in serviceConnection.
		if (!serviceBound) {
			if (!serviceBinding) {
				serviceBinding = true;
				Intent bind = new Intent("com.mivorio.dev794332.app991582.audio.action.START", null, this, AudioService.class);
				bind.putExtra("com.mivorio.dev794332.app991582.extra.PLAYER_TYPE", 0);
				bindService(bind, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// Each receiver is registered only while its field is null, and onStop nulls the field
		// after unregistering, so each start registers it exactly once.
		if (audioServiceReceiver == null) {
			// Playback broadcasts from AudioService; AudioServiceReceiver acts on them only when
			// the service plays this screen's list.
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app991582.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev794332.app991582.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev794332.app991582.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev794332.app991582.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev794332.app991582.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			// Results from SetRingtoneService after setAsSound starts it.
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app991582.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev794332.app991582.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			// Replies from Audio549073_PlaylistManager to the LOAD, SAVE and EXPAND requests this
			// screen sends.
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app991582.Audio549073.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev794332.app991582.Audio549073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev794332.app991582.Audio549073.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev794332.app991582.Audio549073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev794332.app991582.Audio549073.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Runs before the service connection arrives, so on a first start it shows the idle state;
		// the connection callback calls it again.
		updatePlaybackControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists react to a restart: a manager status of EXPANDED triggers a fresh
		// expansion, while SAVED loads the file again with a one-day max age.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio549073_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				schedulePlaylistLoad(60 * 60 * 24 * 1000);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and playback state are stored on every pause, so refreshPlaylistView
		// can scroll back to the saved row later.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved on stop unless the manager is already saving or expanding
		// it.
		if (playlistExpandable && !Audio549073_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// cancel(true) makes isCancelled() true, which ends the task's loop at the next item and
		// stops onPostExecute from redrawing.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both flags are reset so the next onStart binds again; a bind still pending or a service
		// that went away is unbound too.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unregistering here stops updates to a stopped screen; the null assignment lets the next
		// onStart register a fresh receiver.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing these makes the next updatePlaybackControls and setTrackTitle look the views up
		// again, and with seekBar null progressUpdater no longer reschedules itself.
		seekBar = null;
		titleView = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A metadata fetch still running is cancelled so its callback does not act on a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The item of a running metadata fetch is saved so onCreate can restore it and load the
		// playlist with max age 0.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing; otherwise the last known
		// trackInfoScrollY is not saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void expandPlaylist() {
		// Seeds the manager with a playlist built here without adding tracks, carrying folder,
		// stored modes and id, then starts EXPAND with the four resource ids. SAVE_AFTER_EXPANDING
		// asks the manager to write the json file afterwards, and PLAYLIST_EXPANDED later reaches
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev794332.app991582.Audio549073.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio549073_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio549073/playlist_991582_794332_549073";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.id = getClass().getName();

		Audio549073_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILES_RES_ID", R.array.Audio549073_track_files);
		intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio549073_track_titles);
		intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio549073_track_descriptions);
		intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio549073_track_types);
		intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILENAME", "Audio549073_playlist.json");
		intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or in
		// onStop.
		startRefreshAnimation();
	}

	private void refreshPlaylistView() {
		// The first call creates the adapter, passing this activity for each of its first three
		// parameters; later calls hand the new playlist to the existing adapter.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio549073)
			);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls to the row stored under "listIndex" by savePlaybackState, or to row 0 when
		// nothing was stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Auto-play runs only once both the playlist and the service exist. Because && binds
		// tighter than ||, a track starts when the service is stopped, or when it is paused on
		// another list; a service playing, or paused on this list, is left alone. The intent's
		// track is tried once and then reset to -1.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.matches(currentPlaylist);
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				Playlist currentPlaylist = audioService.getPlaylist();
				boolean isSamePlaylist = playlist.matches(currentPlaylist);
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(0);
			} else {
				// With nothing pending, autoPlayPending is left as it is.
				return;
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative row indices are ignored.
		if (index >= 0) {
			playTrack(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}


	private void playTrack(int index) {
		// The local playlist's current index is moved even when no item or service is found, so
		// the row selection follows the tap.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem ai;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so a row the adapter can't supply sends nothing to the
		// service.
		ai = (adapter != null)
				? adapter.getItem(index)
				: null;
		if (ai != null) {
			if (audioService != null) {
				// The service gets this playlist, a start position of 0 and auto-play off, then a
				// play request carrying the row index as TRACK_INDEX.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev794332.app991582.extra.TRACK_INDEX", index);
				startService(serviceIntent);
				// Clearing titleView makes the next updatePlaybackControls take the title from the
				// service's now-playing text.
				titleView = null;
				// When the service object is known but not bound, it is bound with the same play
				// intent and the connection callback refreshes the controls; otherwise they are
				// refreshed at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackControls();
				}
			}
		}
	}


	private SharedPreferences getAppPreferences() {
		// A named preferences file shared by the shuffle and repeat modes, separate from the
		// activity preferences that hold the list position.
		return getSharedPreferences("com.mivorio.dev794332.app991582.AudioActivity", MODE_PRIVATE);
	}

	private void setRepeatMode(final RepeatMode repeatMode, String message) {
		// The mode goes to the service, the local list, the indicator icon and storage under
		// "REPEAT_MODE" as the enum name. commit writes synchronously, so loadRepeatMode reads the
		// new value at once.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = this.getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		// Menu choices pass null and show no toast; only the indicator button passes a message.
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setShuffleMode(final ShuffleMode shuffleMode, String message) {
		// Choosing SHUFFLE reshuffles the local list every time, even when shuffle was already on.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when hasSameOrder reports it differs from
				// the local list, and always when there is no local list.
				if (playlist != null ? !currentPlaylist.hasSameOrder(playlist) : true) {
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under "PLAYLIST_MODE" and read back by loadShuffleMode.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private Playlist.RepeatMode loadRepeatMode() {
		// The stored enum name is read with OFF as default; Enum.valueOf returns a constant or
		// throws, so the fallbacks below are reached only when getAppPreferences gives null.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		// Same lookup as loadRepeatMode, defaulting to SEQUENTIAL; the fallbacks run only when no
		// preferences object is returned.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}


	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example on an empty list, and is stored as row
			// 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// Playback state and current index are stored only when a playlist exists; the
					// scroll index is stored either way.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, the share item is pinned to the toolbar with its icon; otherwise it is
		// removed from the menu.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept only when the refresh action is wanted, and a spinner requested
		// before this point starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);

	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int itemId;
		// Runs each time the menu opens, checking the submenu items that match the stored modes,
		// e.g. ALL_TRACKS checks repeat_mode_all and any mode other than SEQUENTIAL checks
		// shuffle_mode_on.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				ShuffleMode mode = loadShuffleMode();
				itemId = mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = loadRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only handled items return true directly; the rest fall through to the superclass.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(
							new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position is saved before the list is expanded again.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_off:
				// Repeat choices need a local playlist; without one the item goes to the
				// superclass.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:
				// The shuffle choices also pass to the superclass, because handled is set false
				// after the mode is applied.
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.share:
				AudioItem currentItem;
				String listeningTo = "";
				// The share text uses the service's now-playing text unless it is empty or the
				// no_track string, and adds the uri for a remote track. For example, text "Tune"
				// on a remote track gives the listening_to string for "Tune" followed by a space
				// and the uri.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
						listeningTo = getString(R.string.listening_to, trackName);
					currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (listeningTo.length() > 0)
							listeningTo = listeningTo + " ";
						listeningTo = listeningTo + currentItem.uri;
					}
				} else {
					// Without a current service track, the local playlist's current item is
					// labelled by buildTrackLabel, if an index is set.
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							listeningTo = buildTrackLabel(playlist.getCurrentItem());
						}
					}
				}
				// With no track text at all, the share text names the app instead.
				if (listeningTo.length() == 0) {
					listeningTo = getString(R.string.listening_to, AppUtil.getAppName(this, appNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(intent);
				break;
			default:
				handled = false;
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	private boolean isServiceOnThisPlaylist() {
		// The check most controls and AudioServiceReceiver rely on: true only when both objects
		// exist and the service's list matches this screen's list.
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the row position as item id and a group id for the action: 6 track info,
		// 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads
		// both back. Rows outside the list get no entries.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem ai = playlist.getItem(position);
				if (ai != null) {
					menu.setHeaderTitle(ai.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry is added only on devices that report telephony.
				if (ringtoneMenuEnabled && hasTelephony())
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				if (notificationMenuEnabled)
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				if (alarmMenuEnabled)
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				if (shareMenuEnabled)
					menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id carries the row position from onCreateItemContextMenu, and the group id
		// picks the action.
		int index = menuItem.getItemId();
		if (index != -1) {
			switch (menuItem.getGroupId()) {
				case 1:
					// Groups 1 to 3 also serve as the permission request codes. Without
					// write-settings access, the system settings screen is opened first; otherwise
					// the storage permission is checked.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(1, index);
						} else {
							requestWriteSettings(1, index);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(2, index);
						} else {
							requestWriteSettings(2, index);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermission(3, index);
						} else {
							requestWriteSettings(3, index);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						// Sharing a row uses buildTrackLabel on that item, with the app-name text
						// as fallback; missing items or a missing playlist show an error toast
						// instead.
						Intent intent = null;
						if (playlist != null) {
							AudioItem ai = playlist.getItem(index);
							if (ai != null) {
								String listeningTo = buildTrackLabel(ai);
								if (listeningTo.length() == 0) {
									listeningTo = getString(R.string.listening_to, AppUtil.getAppName(this, appNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null) {
							ai.type.isLiveStream();
							pendingItem = ai;
							// Dialog 3 is the progress dialog; its onPrepareDialog reads
							// pendingItem and starts the metadata fetch, so pendingItem has to be
							// set before this call.
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						// Only downloadable, non-live items are downloaded and played.
						if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
							// A fresh request code from IdGenerator keeps this PendingIntent from
							// matching an earlier one with the same intent, which with flags 0
							// would otherwise be reused with its old extras.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String trackName = ai.title;
							Intent intent = new Intent("com.mivorio.dev794332.app991582.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev794332.app991582.extra.TRACK_INDEX", index);
							intent.putExtra("com.mivorio.dev794332.app991582.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null)
								intent.putExtra("com.mivorio.dev794332.app991582.extra.PLAYLIST_ID", currentPlaylist.id);
							intent.putExtra("com.mivorio.dev794332.app991582.extra.PLAYLIST_MANAGER_PREFIX", Audio549073_PlaylistManager.getActionPrefix());
							if (trackName != null && !trackName.isEmpty()) {
								intent.putExtra("com.mivorio.dev794332.app991582.extra.TITLE", trackName);
							}
							// A second PendingIntent, carrying a load of the playlist json file,
							// travels inside the play intent as PLAYLIST_LOAD_INTENT.
							Intent playlistIntent = Audio549073_PlaylistManager.createLoadIntent(this, "Audio549073_playlist.json");
							PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
							intent.putExtra("com.mivorio.dev794332.app991582.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
							pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (pendingIntent != null) {
								// A bound cache service gets the download directly; otherwise the
								// service is started with a DOWNLOAD action carrying the uri,
								// auto-play and the play PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.startDownload(ai.uri, false, true, pendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.mivorio.dev794332.app991582.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev794332.app991582.extra.FROM_URI", ai.uri);
									cacheIntent.putExtra("com.mivorio.dev794332.app991582.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev794332.app991582.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
							// Queues a download without auto-play, directly or through a DOWNLOAD
							// intent when the cache service is not bound.
							if (audioCacheService != null) {
								audioCacheService.queueDownload(ai.uri);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev794332.app991582.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev794332.app991582.extra.FROM_URI", ai.uri);
								cacheIntent.putExtra("com.mivorio.dev794332.app991582.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null) {
							audioCacheService.cancelDownload(ai.uri);
						}
					}
					break;
				case 14:
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop apply only when the row is the current track of the list the
					// service is playing.
					if (audioService != null && playlist != null) {
						boolean onThisPlaylist =
								playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
						if (onThisPlaylist) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean onThisPlaylist =
								playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
						if (onThisPlaylist) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(
									new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 18:
					// Restarting a row: when it is the service's current track, the service seeks
					// to 0; either way a bound cache service has the stored progress reset to 0,
					// and the list is redrawn when anything changed.
					if (audioService != null && playlist != null) {
						boolean onThisPlaylist =
								playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
						boolean redrawList = false;
						if (onThisPlaylist) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							redrawList = true;
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
								redrawList = true;
							}
						}
						if (redrawList) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if (ai != null) {
							// Deletes the cached file directly, or through a DELETE intent when
							// the cache service is not bound.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(ai.uri);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev794332.app991582.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev794332.app991582.extra.FROM_URI", ai.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			// Handled groups return true; an id of -1 or an unknown group goes to the superclass.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Action group (1 to 3) and row of a sound request waiting for a permission; -1 in both means
	 * nothing is waiting. Both are cleared when the request completes or is refused.
	 */
	private int requestCode = -1;
	private int pendingTrackIndex = -1;

	private void checkStoragePermission(int requestCode, int index) {
		// The group and row are stored first, because the permission answer arrives later in
		// onRequestPermissionsResult or a dialog listener.
		this.requestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// When the platform advises a rationale, a dialog explains the request, and only its
			// OK button asks for the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio549073.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audio549073.this.requestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										Audio549073.this.requestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio549073.this.requestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// With the permission already granted, the sound is set at once and the pending state
			// cleared. For example, group 2 sets a notification sound.
			switch (requestCode) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.requestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionRationale(String message,
										 DialogInterface.OnClickListener onClickListener,
										 DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share the click listener, which tells them apart by the button value;
		// cancelling the dialog reaches the cancel listener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// A grant applies to the row stored in pendingTrackIndex, and a refusal does nothing. The
		// pending state is cleared after every result, including codes passed to the superclass.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.requestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettings(int requestCode, int index) {
		this.requestCode = requestCode;
		pendingTrackIndex = index;
		showPermissionRationale(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system page for write-settings access for this package
								// with request code 50, which onActivityResult uses to resume the
								// request.
								Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permissionIntent.setData(Uri.parse("package:com.mivorio.dev794332.app991582"));
								startActivityForResult(permissionIntent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio549073.this.requestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio549073.this.requestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Below API 23 (M) this access is given at install time, so the check returns true.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}


	void loadTrackInfo(final AudioItem item, final StreamInfo info) {
		// Called when a fetch finishes, so the pending fetch is cleared before the dialog work is
		// posted to the handler's thread.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					final StringBuilder sb = new StringBuilder();
					final String newLine = System.getProperty("line.separator");
					// Compares by reference with StreamInfo.empty(), so only that object counts as
					// no info. With a song title, the title becomes item title, a blank line, then
					// the song, e.g. "Radio" and "Tune" give "Radio", empty line, "Tune".
					if (info != null && info != StreamInfo.empty()) {
						if (info.getSongTitle().length() > 0) {
							sb.append(item.title);
							sb.append(newLine);
							sb.append(newLine);
							sb.append(info.getSongTitle());
							trackInfoTitle = sb.toString();
						} else {
							trackInfoTitle = item.title;
						}
						sb.setLength(0);
						// Any non-zero status counts as online.
						sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// These three are cleared, so onPrepareDialog hides the artist, album and year
					// sections of this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showingTrackInfo is set before showDialog because onPrepareDialog fills the
					// view only while it is true.
					showDialog(2);
					isDifferentFromLastBadUri(item.uri);
				}
			});
		}
	}


	/**
	 * A null uri never counts as different, and neither does a uri equal to lastBadUri. Either
	 * way a live stream skips the network fetch.
	 */
	private boolean isDifferentFromLastBadUri(String uri) {
		return uri != null && !uri.equals(lastBadUri);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		switch (id) {
			// Managed dialogs are created once per id and reused until removeDialog;
			// onPrepareDialog refills them on each show.
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Leaving the dialog clears the flag, so the saved state no longer
								// records it as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						});
				dlg = alert.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dlg = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface d) {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next request builds a new one.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
		switch (id) {

			case 2:
				// Each section is shown only with non-empty text and hidden together with its
				// heading and divider line otherwise; an empty title shows the track_has_no_title
				// text.
				if (this.showingTrackInfo && trackInfoView != null) {
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading;
					View artistLine;
					artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					View albumHeading;
					View albumLine;
					albumHeading = trackInfoView.findViewById(R.id.album_heading);
					albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					View yearHeading;
					View yearLine;
					yearHeading = trackInfoView.findViewById(R.id.year_heading);
					yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					View descriptionHeading;
					View descriptionLine;
					descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text is laid out;
								// earlier, the content may be too short to reach trackInfoScrollY.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				// The fetch starts when the progress dialog is prepared; each route ends in
				// loadTrackInfo or a removed dialog.
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					// Live streams are fetched with Downloader unless
					// isDifferentFromLastBadUri rejects the uri. In that case the dialog opens at
					// once with empty info.
					if (item.type.isLiveStream()) {
						if (isDifferentFromLastBadUri(item.uri)) {
							this.pendingItem = item;
							MetadataCallbacks metadataCallbacks = new MetadataCallbacks() {
								@Override
								public void onStreamInfoDownloaded(StreamInfo streamInfo) {
									loadTrackInfo(item, streamInfo);
								}

								@Override
								public void onDownloadFailed(byte[] responseBody) {
									// The failing uri is remembered, so the next request for it
									// skips the network; the toast runnable is posted through the
									// handler.
									lastBadUri = item.uri;
									pendingTask = null;
									pendingItem = null;
									if (handler != null) {
										handler.post(new Audio549073ToastRunnable(Audio549073.this));
									}
								}
							};
							Downloader fetchTask = new Downloader(metadataCallbacks);
							pendingTask = fetchTask;
							fetchTask.execute(new String[]{item.uri});
						} else {
							loadTrackInfo(item, StreamInfo.empty());
						}
					} else {
						this.pendingItem = item;
						// Non-live items have their tags read by a task chosen by source: bundled
						// assets through a file descriptor, other uris over HTTP.
						DialogCallback tagsCallback = new Audio549073TrackInfoCallback(this, item);
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(tagsCallback);
							pendingTask = assetTask;
							AssetFileDescriptor fd;
							try {
								String fromUri = item.uri;
								String folder = playlist != null ? playlist.folder : "Audio549073/playlist_991582_794332_549073";
								String fileName;
								// A list still loading after a restore has this screen's folder.
								// The asset path joins the playlist folder and the item uri, e.g.
								// folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or
								// empty folder uses the uri alone.
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fromUri;
								} else {
									fileName = fromUri;
								}
								// openFd throws an IOException for an asset it can't open, which
								// lands in the catch below.
								fd = getAssets().openFd(fileName);
								assetTask.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								e.printStackTrace();
								// On failure the pending fetch is cleared and the progress dialog
								// removed through the handler.
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							HttpMetadataTask httpTask = new HttpMetadataTask(tagsCallback);
							pendingTask = httpTask;
							httpTask.execute(new String[]{item.uri});
						}
					}
				} else {
					if (handler != null) {
						// Without a pending item there is nothing to fetch, so the dialog is
						// removed by a posted runnable instead.
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 50:
				// Request code 50 comes back from the write-settings screen. With access granted,
				// the stored group and row move on to the storage permission check; otherwise the
				// request is dropped.
				if (canWriteSettings()) {
					if (this.requestCode != -1 && pendingTrackIndex != -1) {
						checkStoragePermission(this.requestCode, pendingTrackIndex);
					}
				} else {
					this.requestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only an explicit PHONE_TYPE_NONE means
		// no phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsSound(int index, int soundType) {
		// Checks run in order: external storage mounted, playlist present, valid row, not a live
		// stream, and telephony for ringtones. Each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem ai = null;
				if (playlist.isValidIndex(index)) ai = playlist.getItem(index);
				if (ai != null) {
					if (ai.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService receives the item, the playlist folder and the
							// RingtoneManager type; its reply arrives as a broadcast for
							// SetRingtoneReceiver.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev794332.app991582.SetRingtoneService.AUDIO_ITEM", ai);
							intent.putExtra("com.mivorio.dev794332.app991582.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev794332.app991582.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int soundType) {
		String result;
		// Every caller in this class passes one of the three RingtoneManager types below; any
		// other value throws.
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return result;
	}


	private String buildTrackLabel(AudioItem ai) {
		// Builds the listening_to text from title and details. For example, title "Song", artist
		// "Band", album "Live", no year gives "Song (Band, Live)"; a remote item adds a space and
		// its uri. Without a title the uri is used, and a null item gives listening_to of an empty
		// string.
		String listeningTo = "";
		if (ai != null) {
			String title = ai.title;
			if (title != null && title.length() > 0) {
				boolean hasArtist = ai.artist != null && ai.artist.length() > 0;
				boolean hasAlbum = ai.album != null && ai.album.length() > 0;
				boolean hasYear = ai.year != null && ai.year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + ai.artist;
						if (hasAlbum) {
							title = title + ", " + ai.album;
						}
						if (hasYear) {
							title = title + ", " + ai.year;
						}
					} else if (hasAlbum) {
						title = title + ai.album;
						if (hasYear) {
							title = title + ", " + ai.year;
						}
					} else if (hasYear) {
						title = title + ai.year;
					}
					title = title + ')';
				}
				listeningTo = title;
				if (ai.isRemote()) {
					if (listeningTo.length() > 0) listeningTo += ' ';
					listeningTo += ai.uri;
				}
			} else {
				String trackUri = ai.uri;
				if (trackUri != null && trackUri.length() > 0) listeningTo = ai.uri;
			}
		}
		listeningTo = getString(R.string.listening_to, listeningTo);
		return listeningTo;
	}


	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Play resumes the local playlist's current index, or 0 without a
						// playlist, and hands the service this playlist first.
						serviceIntent.putExtra("com.mivorio.dev794332.app991582.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						serviceIntent.putExtra("com.mivorio.dev794332.app991582.extra.PLAYER_TYPE", 0);
						startService(serviceIntent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						startService(
								new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						startService(
								new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case R.id.prev:
					// When the service plays this list, prev and next go to it as rewind and skip
					// requests; otherwise only the local selection moves and the list is redrawn.
					if (isServiceOnThisPlaylist()) {
						startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isServiceOnThisPlaylist()) {
						startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					// The shuffle button toggles between the two modes and shows a toast naming
					// the new one.
					if (loadShuffleMode() == ShuffleMode.SEQUENTIAL) {
						setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					RepeatMode mode = loadRepeatMode();
					// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
					// with a toast for each step.
					switch (mode) {
						case OFF:
							mode = RepeatMode.ONE_TRACK;
							setRepeatMode(mode, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							mode = RepeatMode.ALL_TRACKS;
							setRepeatMode(mode, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							mode = RepeatMode.OFF;
							setRepeatMode(mode, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	private void startRefreshAnimation() {
		// Without the menu item yet, the request is kept in startProgressWhenReady and replayed by
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service; serviceBound is set before the controls
			// are refreshed so later calls see the connection.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackControls();
			isVerbose();
			if (audioService != null) {
				// A service paused on this list makes the current-time label blink.
				if (isServiceOnThisPlaylist()) {
					if (audioService.getState() == PlaybackState.Paused) {
						if (blinkHelper != null) blinkHelper.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// A service without tracks gets this screen's list. When it already plays a
				// matching list, this screen adopts the service's instance, so both share one
				// current index and state. isCacheEnabled returns false, so auto-play is switched
				// off in both cases.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(isCacheEnabled());
				} else if (playlist.matches(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(isCacheEnabled());
					isCacheEnabled();
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				isCacheEnabled();
				// Pending auto-play runs here when the service connects after the playlist was
				// ready; the flags are cleared so refreshPlaylistView does not start it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Merges the entries of "audio_cache.dat" and then switches to this screen's own cache
			// file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.mergeFile("audio_cache.dat");
			audioCacheService.switchToFile("Audio549073_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The loader is dropped along with the cache connection.
			pendingLoader = null;
			isCacheEnabled();
		}
	};

	// Toggles the current time label while playback is paused
	private BlinkController blinkHelper = new BlinkController(
			new Runnable() {
				@Override
				public void run() {
					// blinkVisible starts false, so the first tick hides the label and the next
					// shows it again.
					if (timeCurrentView != null) {
						if (blinkVisible) {
							timeCurrentView.setVisibility(View.VISIBLE);
						} else {
							timeCurrentView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			}
	);

	private TextView timeCurrentView;
	private TextView timeTotalView;

	private void updatePlaybackControls() {
		// The seek bar is looked up again on each call, because onStop nulls the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Enabled only when the service plays this list; otherwise everything is reset to the
			// idle state and the list redrawn.
			if (audioService != null && isServiceOnThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					// The duration becomes the seek bar's maximum, so the progress values are
					// positions in the same unit.
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when it was cleared, is unset, or shows no_track,
					// so a title or error message already shown stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentTime = audioService.getCurrentPosition();
					// -1 means the service has no position yet and is shown as "0:00".
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormat.format(currentTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormat.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					// The once-a-second progress loop starts only while playing; posting through
					// the seek bar runs it on that view's thread.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service is on this list; the
						// time label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isServiceOnThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Updates the seek bar and time label, then posts itself again 1000 ms later while the
			// service is playing; it stops after playback ends or once onStop has nulled seekBar.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					isVerbose();
				}
			}
		}
	};


	private void schedulePlaylistLoad(long maxAgeMilliseconds) {
		// Asks the manager to load the saved json file, passing the age limit as
		// MAX_AGE_MILLISECS; a PLAYLIST_NOT_LOADED reply makes PlaylistManagerReceiver expand from
		// resources instead.
		Intent intent = new Intent("com.mivorio.dev794332.app991582.Audio549073.PlaylistManager.action.LOAD", null, this, Audio549073_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILENAME", "Audio549073_playlist.json");
		intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev794332.app991582.Audio549073.PlaylistManager.action.SAVE", null, this, Audio549073_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILENAME", "Audio549073_playlist.json");
		// The intent carries only the file name, so the list itself is handed over through the
		// manager's static current playlist before the service starts.
		Audio549073_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while playing this screen's list; exactly one of the two buttons is
		// visible afterwards.
		isPlaying = isPlaying && isServiceOnThisPlaylist();
		if (playButton == null) playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(ShuffleMode mode) {
		ImageButton btn = findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			// SHUFFLE keeps the current drawable and only colors it with textColor; the other
			// modes reset the drawable and use tintColor.
			switch (mode) {
				case SEQUENTIAL:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					btn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(RepeatMode mode) {
		ImageView img = findViewById(R.id.indicator_repeat);
		if (img != null) {
			// ONE_TRACK has its own icon; ALL_TRACKS and OFF share an icon and differ only in
			// color, textColor for ALL_TRACKS and tintColor for OFF.
			switch (mode) {
				case OFF:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(ThemeHelper.getAttrColor(this, R.attr.colorPrimary));
					img.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One toast is reused, so rapid toggles replace its text rather than queueing new toasts.
	 */
	private Toast toast = null;

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String time) {
		// The time views are looked up lazily and cached; the blink runnable and stopBlinking
		// depend on timeCurrentView being filled here.
		if (timeTotalView == null) timeTotalView = findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void setCurrentTimeText(String time) {
		if (timeCurrentView == null) timeCurrentView = findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the saved state and the no_track
		// comparisons still see the latest title.
		statusText = title;
		if (titleView == null) titleView = findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void stopBlinking() {
		// Does nothing until the time view has been found, and leaves the label visible after
		// stopping.
		if (blinkHelper != null && timeCurrentView != null) {
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// With no service playlist, the new list is handed over without carrying a track. If
		// neither the current nor the new list matches the service's, the method returns and the
		// service keeps its list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist is not this screen's playlist, its current track is
				// carried over to the new playlist. This happens only if matches says both
				// are the same list; otherwise the service is left untouched.
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's own index is kept when its item is the service's current item.
					// Otherwise the current item is searched in the new list, first as an item,
					// then by uri. For example, a track moved from row 3 to row 5 yields index 5.
					// An index isValidIndex rejects leaves the new list's index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the new list shows the right state for
				// its current track.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private static boolean shouldUpdateControls() {
		return true;
	}

	private static boolean isVerbose() {
		return false;
	}

	private static boolean shouldShowNowPlaying() {
		return true;
	}

	/**
	 * Always false, so the service is always told not to auto-play.
	 */
	private static boolean isCacheEnabled() {
		return false;
	}


	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this screen's list, so another
			// list's events don't change these controls.
			if (!isServiceOnThisPlaylist()) return;
			if ("com.mivorio.dev794332.app991582.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.STATE");
				intent.getIntExtra("com.mivorio.dev794332.app991582.extra.PLAYER_TYPE", 0);
				// The state arrives as an enum name and is parsed with valueOf; after each state
				// the list is redrawn so rows show it.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the new title and the pause button and resets the progress
					// to zero before playback begins.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						shouldUpdateControls();
						updatePlaybackControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused shows the play button and starts the current-time blink.
						if (blinkHelper != null) blinkHelper.start();
						break;
					case Stopped:
						if (seekBar == null) seekBar = findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped service blanks the title unless it is already unset or shows
						// no_track.
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
						} else {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev794332.app991582.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A seek broadcast moves the bar and time label, but only when the seek bar is
					// known.
					int pos = intent.getIntExtra("com.mivorio.dev794332.app991582.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				} else {
					isVerbose();
				}
			} else if ("com.mivorio.dev794332.app991582.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				shouldShowNowPlaying();
				String trackName = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes the no_track string; while the service is
				// stopped, any other text is blanked unless the title already shows no_track.
				if (trackName == null || trackName.length() == 0) {
					trackName = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null) {
					if (statusText.equals(getString(R.string.no_track))) {
					} else {
						trackName = "";
					}
				}
				setTrackTitle(trackName);
			} else if ("com.mivorio.dev794332.app991582.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev794332.app991582.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.ERROR_MESSAGE");
				// Error messages replace the title; a broadcast without a message changes nothing.
				if (message != null) setTrackTitle(message);
			}
		}
	}

	final class CacheSyncTask extends AsyncTask {
		/**
		 * Reconciles cache entries with files on disk and with the service's playback state off
		 * the UI thread. activity has to be set before execute, since every step reads it. The
		 * result tells onPostExecute whether rows need redrawing.
		 */
		Audio549073 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean needRedraw = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean mediaAvailable = NetworkState.isMediaAvailable();
				boolean networkAvailable = NetworkState.isAvailable();

				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// Off this list, current track is AudioItem.empty(), so no row counts as
					// current.
					AudioItem currentTrack = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled() is checked before each item, so onStop's cancel ends the loop
					// between items.
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null) {
							String uri = ai.uri;
							boolean onCurrentTrack = ai.isSameTrack(currentTrack);
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A finished entry whose file can't be confirmed, because media is
								// unavailable or the name is empty or missing on disk, is marked
								// unfinished.
								if (cacheItem.finished) {
									boolean fileOk = mediaAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileOk) {
										activity.audioCacheService.setFinished(uri, false);
										needRedraw = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean fileOk = mediaAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (fileOk) {
										activity.audioCacheService.setFinished(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.NONE);
									}
									needRedraw = true;
								}
								CacheState cacheState = cacheItem.state;
								// Queued downloads are re-queued only with network, while PLAYING
								// or STREAMING marks left on rows that aren't the service's
								// current track become STOPPED.
								if (networkAvailable && cacheState == CacheState.QUEUED) {
									if (ai.isDownloadable() && !ai.type.isLiveStream()) activity.audioCacheService.queueDownload(ai.uri);
								} else if ((cacheState == CacheState.PLAYING ||
										cacheState == CacheState.STREAMING) &&
										(!isSamePlaylist || !onCurrentTrack)) {
									activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
									needRedraw = true;
								}
							}
							// The current track's entry is set to STREAMING, PLAYING or PAUSED
							// from the service, so the list shows live state.
							if (isSamePlaylist && onCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
									}
									needRedraw = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
									needRedraw = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the file checks run; playback marks are left
					// untouched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !this.isCancelled(); i++) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null) {
							String uri = ai.uri;
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.finished) {
									boolean fileOk = mediaAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileOk) {
										activity.audioCacheService.setFinished(uri, false);
										needRedraw = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean fileOk = mediaAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (fileOk) {
										activity.audioCacheService.setFinished(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheState.NONE);
									}
									needRedraw = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return Boolean.valueOf(needRedraw);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needRedraw = (Boolean) result;
			// Redraws only when something changed and the task was not cancelled.
			if (!this.isCancelled() && needRedraw) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app991582.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev794332.app991582.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheEnabled();
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app991582.Audio549073.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service followed the old list is worked out before playlist is
				// replaced; afterwards the comparison would be against the new list. A service
				// with no list counts as following. This can be true only when audioService is
				// non-null, which the setPlaylist call below relies on.
				boolean isSamePlaylist = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					isSamePlaylist = (currentPlaylist == null) ? true : (currentPlaylist.matches(playlist));
				}
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist currentPlaylist = Audio549073_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// The manager's list is adopted with the stored repeat and shuffle modes, then
					// synced with the service, shown and saved back to file.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					savePlaylist();
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					shouldUpdateControls();
					updatePlaybackControls();
					isVerbose();
					if (audioService != null) {
						if (isServiceOnThisPlaylist()) {
							if (audioService.getState() == PlaybackState.Paused) {
								if (blinkHelper != null) blinkHelper.start();
							}
						}
					}
					isCacheEnabled();
				}
			} else if ("com.mivorio.dev794332.app991582.Audio549073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded from file, so the list is expanded from resources
				// instead.
				expandPlaylist();
			} else if ("com.mivorio.dev794332.app991582.Audio549073.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSamePlaylist = false;
				if (audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					isSamePlaylist = (currentPlaylist == null) ? true : (currentPlaylist.matches(playlist));
				}
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				// Same hand-over as a load, without saving, since the expand request already asked
				// the manager to save after expanding.
				Playlist currentPlaylist = Audio549073_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if (isSamePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isCacheEnabled();
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev794332.app991582.Audio549073.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev794332.app991582.Audio549073.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The status name is parsed with valueOf; only an expanding error stops the
					// spinner, while loading and saving errors change nothing.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

}
