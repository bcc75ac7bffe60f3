/*
 * Shows one screen's audio playlist and drives AudioService to play it. The list is either built
 * at once from resource arrays or loaded and expanded by Audio549071_PlaylistManager. The activity
 * binds to the service in onStart and unbinds in onStop, and keeps its controls in step through
 * local broadcasts that count only while the service plays this list. Playlists pass to and from
 * the manager through its static current-playlist slot and its broadcasts, and are reconciled with
 * the service's list on connect and on every load. A long-press menu sets ringtones and sounds
 * through a settings-then-storage permission chain, shares tracks and opens a track info dialog
 * fed by background metadata tasks.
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
import android.support.annotation.ColorInt;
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev794332.app991582.CacheItem.CacheState;
import com.mivorio.dev794332.app991582.Playlist.AdvanceReason;
import com.mivorio.dev794332.app991582.Playlist.PlaylistExpander;
import com.mivorio.dev794332.app991582.Playlist.PlaylistSource;
import com.mivorio.dev794332.app991582.Playlist.RepeatMode;
import com.mivorio.dev794332.app991582.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Row clicks and long presses come from PlaylistAdapter, which refreshPlaylistView gives this
 * activity as both listeners. Every row index it passes is used directly as a playlist index.
 */
public class Audio549071 extends MivorioActivity 
					  implements View.OnClickListener,
						 		 PlaylistAdapter.ItemClickListener,
						 		 PlaylistAdapter.ItemLongClickListener
{
	static private boolean initialFlag = true;
	/**
	 * Static, so one resolver serves every instance of this screen. isParentReachable asks it
	 * about the "material" parent for this activity.
	 */
	private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();
	/**
	 * onStop cancels any running sync and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and null until that dialog
	 * is first built. applyTrackInfo fills it, and onSaveInstanceState reads its scroll position
	 * from it.
	 */
	private View trackInfoView;
	/**
	 * -1 until onCreate resolves it.
	 */
	int appNameId = -1;
	/**
	 * -1 means no permission request is pending.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Track index that the pending ringtone, notification or alarm request applies to. It is
	 * always set and cleared together with pendingPermissionRequest.
	 */
	private int pendingPermissionArg = -1;
	/**
	 * Last swatch background applied to the music controls. A white swatch (-1) never updates it.
	 */
	private int toolbarColor;
	/**
	 * Last title passed to setTitleText. It is saved under StatusText and written back to the
	 * title in onCreate. The Stopped broadcast and NOW_PLAYING_TEXT_CHANGED compare it with the
	 * no_track string to decide whether to blank the title.
	 */
	private String statusText;

	@Override protected boolean isParentReachable()
	{
    	return parentResolver.canReach(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio549071_activity_title);
	}
	
	/**
	 * audio_main must contain the recycler, which onCreate uses without a null check. The
	 * music_controls stub, the buttons and the ad layout are optional.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Order matters here. The broadcast manager and views are set up first, then the saved state
	 * is read, then the playlist is built or requested. The immediate refresh of a fixed list
	 * needs recyclerView and layoutManager to be set already. Colors are applied last, once the
	 * inflated music controls exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Created here rather than in onStart, because onStart registers every receiver through it
		// and onStop unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio549071_activity_title);

		// Inflate the music controls

		ViewStub vs = findViewById(R.id.music_controls);
		
		// A layout without the stub simply gets no controls. For that reason every control lookup
		// below tolerates null.
		if (vs != null)
		{
			vs.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout. onToolbarSwatchReady
			// looks the controls up by R.id.music_controls.
			vs.setInflatedId(View.NO_ID);

			if (vs.inflate() == null)
				vs.setVisibility(View.GONE);
		}
		
		// Get controls and add handlers
		
		if (playButton == null)
			playButton = findViewById(R.id.play);
		
		// On a fresh instance the fields are null, so the lookups above always run.
		// updatePlayButtons later reuses these same fields.
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		// Previous and next are not kept in fields. They only need the shared handler onClick,
		// which dispatches on the view id.
		ImageButton imgButton = findViewById(R.id.prev);
		
		if (imgButton != null)
			imgButton.setOnClickListener(this);
		
		imgButton = findViewById(R.id.next);

		if (imgButton != null)
			imgButton.setOnClickListener(this);
		
		// Random and repeat indicators
		
		imgButton = findViewById(R.id.indicator_shuffle);
		
		if (imgButton != null)
			imgButton.setOnClickListener(this);
		
		imgButton = findViewById(R.id.indicator_repeat);
		
		if (imgButton != null)
			imgButton.setOnClickListener(this);

		// The playlist
		
		recyclerView = findViewById(R.id.recycler);
		// A fixed size tells RecyclerView that adapter changes do not alter the view's own size,
		// so updates skip relayout of the view itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A new instance always starts at -1, so the label id is read once per creation. Both
		// share paths use it for the fallback app name.
		if (appNameId == -1)
		{
			appNameId = AppUtil.getAppNameId(this);
		}
		
		boolean restoringTrackInfo = false;
		
		// A saved pendingItem means the track info fetch was interrupted, so the dialog counts as
		// showing and the playlist reloads immediately.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The field keeps the saved flag alone; the local also turns true for an interrupted
			// fetch.
			showingTrackInfo = restoringTrackInfo;
			// Restored so that a stream URL already recorded as bad is still skipped after
			// recreation. isNewUri compares item URLs against it.
			lastBadUri = savedInstanceState.getString("LastBad7Html");
			
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingItem != null)
				restoringTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Defaults to 0, so the info dialog opens at its top when no scroll position was
			// saved.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
				setTitleText(statusText);
			
			// Restoring progressStartPending lets onCreateOptionsMenu replay a spinner that was
			// requested before the menu existed.
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		
		// A recreated screen doesn't start the intent's track again.
		if (intent != null && savedInstanceState == null)
		{
			// -1 means there is no track to auto-play. A valid index is consumed once a service is
			// available, either by refreshPlaylistView or by onServiceConnected.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			
			intent.getBooleanExtra("fromNotification", false);
		}
		
		// Reset on each create, so only an AutoPlayTrack extra can trigger auto-play.
		autoPlayPending = false;

		// When the manager is idle, either reload an expandable list or build a fixed one from
		// resources. When busy, wait for its broadcast.
		if (Audio549071_PlaylistManager.isLoadingOrExpanding(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio549071_track_types, R.array.Audio549071_track_files);
			
			if (playlistExpandable)
			{
				// Only expandable lists get the refresh menu item. The flag is saved with the
				// instance state, so a recreated screen keeps or drops the item the same way.
				needRefreshAction = true;
				
				// Reload right away if track info is showing, otherwise accept a cached playlist up to a day old
				
				long ageLimit = showingTrackInfo || restoringTrackInfo ? 0 : 1000L * 60 * 60 * 24;
				
				// The limit is 0 when track info is showing, else 1000 × 60 × 60 × 24 = 86,400,000
				// ms. The 1000L keeps the product in long arithmetic.
				loadPlaylist(ageLimit);
			}
			else
			{
				// A fixed list needs no manager. The expander turns the four parallel resource
				// arrays into tracks synchronously, and the list is shown at once without waiting
				// for any broadcast.
				PlaylistExpander expander = new PlaylistExpander(this);
				
				// This path must match the one in expandPlaylist, so built and expanded playlists
				// are recognised as the same list.
				expander.folder = "Audio549071/playlist_991582_794332_549071";
				
				expander = expander.addTracks(this, R.array.Audio549071_track_files, R.array.Audio549071_track_titles, 
						                     R.array.Audio549071_track_descriptions, R.array.Audio549071_track_types);
				expander.source = PlaylistSource.AUTOMATIC;
				
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				
				// The activity's class name becomes the playlist id, as in expandPlaylist. The
				// download-and-play request also sends this id.
				expander.id = this.getClass().getName();
				
				this.playlist = expander.build();
				
				// On a first start audioService is still null, so any requested auto-play waits
				// for onServiceConnected.
				refreshPlaylistView();
			}
		}
		else
		{
			// A fresh start during a running load has no saved flags, so they are recomputed from
			// resources.
			if (savedInstanceState == null)
			{
				// If we're reloading, just start the spinner again
				
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio549071_track_types, R.array.Audio549071_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// The spinner shows only for expansion; a plain load finishes without it.
			if (Audio549071_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume keys control the music stream
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// AdHelper returns early for a missing layout, so a screen without contentAdLayout shows
		// no banner.
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// The rotation at creation time. It stays -1 when no default display is returned.
		Display dp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		if (dp != null)
			displayRotation = dp.getRotation();
		
		// -1 asks applyThemeColors to read the toolbar theme, because no swatch has arrived yet.
		applyThemeColors( -1);
	}

	/**
	 * Sets primaryColor from the argument or from the toolbar theme, derives accentColor from it,
	 * then tints the controls. The primary color must be settled first, because the accent is
	 * computed from it. When the argument is -1 and the theme has no toolbar style, primaryColor
	 * keeps its previous value, which starts as 0xDFFFFFFF.
	 */
	private void applyThemeColors(@ColorInt int textColor)
	{
		// -1 means no explicit color, so read the toolbar theme. -1 is also opaque white
		// (0xFFFFFFFF), so white cannot be passed explicitly.
		if (textColor == -1)
		{
			// The code treats 0 as meaning no toolbar style is set in the current theme.
			int toolbarStyleRes = ThemeHelper.getResourceId(this, R.attr.toolbar_theme);
			
			if (toolbarStyleRes != 0)
			{
				primaryColor = ThemeHelper.getForegroundColor(ThemeHelper.wrap(this, toolbarStyleRes));
			}
		}
		else
		{
			primaryColor = textColor;
		}

		// Without a toolbar style the accent stays equal to the primary color.
		accentColor = primaryColor;
		
		int toolbarStyleRes = ThemeHelper.getResourceId(this, R.attr.toolbar_theme);
		
		if (toolbarStyleRes != 0)
		{
			accentColor = ThemeHelper.getSecondaryColor(ThemeHelper.wrap(this, toolbarStyleRes), primaryColor);
		}
		
		// Play, pause, previous, next, the title and both time views take the primary color. Only
		// the two indicators take the accent.
		ImageView imgView = findViewById(R.id.play);
		
		if (imgView != null)
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		imgView = findViewById(R.id.pause);
		
		if (imgView != null)
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		TextView txtView = findViewById(R.id.track_title);
		
		if (txtView != null)
			txtView.setTextColor(primaryColor);
		
		txtView = findViewById(R.id.time_current);
		
		if (txtView != null)
			txtView.setTextColor(primaryColor);

		imgView = findViewById(R.id.prev);
		
		if (imgView != null)
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		imgView = findViewById(R.id.next);
		
		if (imgView != null)
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		// The shuffle and repeat indicators use the secondary color
		imgView = findViewById(R.id.indicator_shuffle);
		
		if (imgView != null)
			imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		
		imgView = findViewById(R.id.indicator_repeat);
		
		if (imgView != null)
			imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		txtView = findViewById(R.id.time_total);
		
		if (txtView != null)
			txtView.setTextColor(primaryColor);
	}

	/**
	 * The indicators are redrawn after applyThemeColors because that method tints both with the
	 * accent. updateShuffleIndicator and updateRepeatIndicator then switch any active mode back to
	 * the primary color.
	 */
	@Override
	protected void onToolbarSwatchReady(@ColorInt int backgroundColor, @ColorInt int textColor)
	{
		// -1 doubles as opaque white, so a white background leaves the controls' background
		// untouched.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			
			// The inflated controls keep their layout id, so the root is found under the same id
			// the stub had.
			final LinearLayout layout = findViewById(R.id.music_controls);
			
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Binds to AudioService and registers the three local receivers, then refreshes the controls.
	 * On a first start audioService is still null, so that refresh shows the no-track state until
	 * onServiceConnected refreshes again. onStop undoes each step, so binding and registration
	 * stay balanced across repeated start and stop cycles.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start, so a player mode changed elsewhere takes effect when the screen
		// returns.
		playerMode = PodcastPreferences.getPlayerMode(this);
		
		// Bind to the audio service; its broadcasts keep the controls up to date

		if (serviceBound == false && bindingPending == false)
		{
			// Set before binding so a second onStart before onServiceConnected does not bind
			// twice.
			bindingPending = true;
			
			// The START action and the explicit AudioService component travel in the bind intent.
			// The service is created by the bind if it is not running.
			Intent serviceIntent = new Intent("com.mivorio.dev794332.app991582.audio.action.START",
				 							  null,
				 								   this,
				 								   AudioService.class);
			
			// The same player type value is sent with every play request in this class.
			serviceIntent.putExtra("com.mivorio.dev794332.app991582.extra.PLAYER_TYPE", 0);
			
			// BIND_AUTO_CREATE creates the service if it is not running; the intent's action and
			// extras travel with it.
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE); 
		}
		
		// Register to receive service broadcasts

		if (audioServiceReceiver == null)
		{
			// Each receiver is created and registered only when its field is null. onStop
			// unregisters and nulls it, so at most one registration of each exists at a time.
			IntentFilter filter = new IntentFilter();
			
			filter.addAction("com.mivorio.dev794332.app991582.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev794332.app991582.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev794332.app991582.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev794332.app991582.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev794332.app991582.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			
			filter.addAction("com.mivorio.dev794332.app991582.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev794332.app991582.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			
			// PlaylistManagerReceiver handles all five actions. The loaded and expanded ones
			// replace the local playlist with the manager's.
			filter.addAction("com.mivorio.dev794332.app991582.Audio549071.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev794332.app991582.Audio549071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev794332.app991582.Audio549071.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev794332.app991582.Audio549071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev794332.app991582.Audio549071.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		// Update the controls
		
		updatePlaybackControls();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable lists refresh on restart: an expanded status expands again, a saved one
		// reloads if under a day old.
		if (playlistExpandable)
		{
			AdHelper.reset();
						
			// Any other status leaves the current list as it is.
			PlaylistStatus status = Audio549071_PlaylistManager.getStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. It is exact in float (2^10 ×
				// 84375), so it equals the limit onCreate uses.
				long ageLimit = (long)(24F * 60F * 60F * 1000F);
				
				loadPlaylist(ageLimit);
			}
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();

		// Saved on every pause so refreshPlaylistView can scroll back to the same row the next
		// time a list is shown.
		savePlaylistPosition();
		
		retainingInstance = false;
	}

	/**
	 * Loads into the same layout as onCreate. AdHelper removes any earlier banner before adding
	 * the new one.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));		
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expansion already saves, and a save in progress would overlap, so a save starts only
		// when the manager is idle.
		if (playlistExpandable && 
				Audio549071_PlaylistManager.isSavingOrExpanding(this) == false)
		{
			savePlaylist();
		}
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding resets both flags so onStart binds again; a bind still pending or a service
		// that went away is unbound too.
		if (serviceBound || bindingPending)
		{
			unbindService(serviceConnection);
			
			serviceBound = false;
			bindingPending = false;
		}
		
		// Receivers are unregistered and nulled here so onStart registers exactly one of each
		// again.
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Clearing these forces fresh lookups. A null titleView also makes updatePlaybackControls
		// rewrite the title from the service.
		titleView = null;
		seekBar = null;

		// The spinner is removed while the screen is stopped. A later expandPlaylist shows it
		// again.
		hideRefreshAction();
	}
	
	@Override
	protected void onDestroy()
	{
		// The metadata fetch is cancelled so its callback cannot show a dialog on a destroyed
		// activity.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		pendingItem = null;

		// Only the service reference is dropped here; unbinding already happened in onStop.
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change; onPause resets the flag each time.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Everything onCreate reads back is written here. The GettingTrackInfo entry is written
		// only while a fetch is pending, and onCreate treats its presence as an interrupted fetch
		// that should reopen the info state.
		super.onSaveInstanceState(outState);
		
		// Save info about what we have showing or are getting for the track info
		
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		
		// putString accepts null, so a screen that never recorded a bad URL saves null and
		// restores null.
		outState.putString("LastBad7Html", lastBadUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll position is only meaningful while the info dialog is open.
		if (showingTrackInfo && trackInfoView != null)
		{
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null)
            {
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
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Asks the manager to rebuild this screen's playlist from its resource arrays. The playlist
	 * built here carries only the folder, the modes and the id; no tracks are added to it in this
	 * method. The spinner shown at the end stays up until PlaylistManagerReceiver sees
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
								   "com.mivorio.dev794332.app991582.Audio549071.PlaylistManager.action.EXPAND", 
								   null,
								   getApplicationContext(), 
								   Audio549071_PlaylistManager.class);
		
		PlaylistExpander expander = new PlaylistExpander(this);

		// Same path as the static build in onCreate.
		expander.folder = "Audio549071/playlist_991582_794332_549071";
		expander.source = PlaylistSource.AUTOMATIC;
		
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();
		
		Playlist p = expander.build();
		
		// The manager takes the playlist from this static slot, so it must be set before
		// startService. The tracks come from the resource ids passed as extras.
		Audio549071_PlaylistManager.setCurrentPlaylist(p);

		intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio549071_track_files);
		intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio549071_track_titles);
		intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio549071_track_descriptions);
		intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio549071_track_types);
		// The same file name is used for load, save, expand and the download's load intent. They
		// must stay identical or each would see a different list.
		intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILENAME", "Audio549071_playlist.json");
		
		// The manager saves after expanding. onStop therefore skips its own save while an
		// expansion runs.
		intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		showRefreshAction();
	}
	
	/**
	 * Shows the current playlist, scrolls to the saved row and, when a service reference exists,
	 * runs any requested auto-play. It runs after every change of playlist: the static build in
	 * onCreate, and the loaded and expanded broadcasts.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		
		// The adapter is created once and afterwards only given the new list, keeping the view's
		// position.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio549071));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		// getPreferences is private to this activity and separate from the shared playback
		// preferences. listIndex is written by savePlaylistPosition.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		// listIndex defaults to 0, the top row, when no position has been saved.
		int listIndex = 0;
		
		if (prefs != null)
		{
			listIndex = prefs.getInt("listIndex", 0);
		
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		// Auto-play needs the bound service. Without it the request waits for onServiceConnected.
		if (this.playlist != null && audioService != null)
		{
			if (autoPlayIndex >= 0)
			{
				Playlist ap = audioService.getPlaylist();
				
				boolean isSame = playlist.matches(ap);
				
				// Auto-play starts only when the service is stopped, or paused on a different
				// list. It never interrupts playback or replaces this list when it is merely
				// paused.
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrackAt(autoPlayIndex);
				}
				
				// The requested index is consumed whether or not playback started, so it never
				// fires twice.
				autoPlayIndex = -1;
			}
			else if (autoPlayPending)
			{
				Playlist ap = audioService.getPlaylist();
				
				boolean isSame = playlist.matches(ap);

				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrackAt(0);
				}
			}
			else
				return;

			// Reached only after one of the two auto-play branches above. The pending flag is
			// therefore cleared only when the service could act on it.
			autoPlayPending = false;
		}
	}
	
	/**
	 * A negative index, such as -1 for no position, does nothing.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index < 0)
			return;
		
		playTrackAt(index);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Moves the local list to index and asks the service to play that track from its start. With
	 * no service reference only the local index moves. When the service is not bound, a bind is
	 * started with the same play intent, and refreshing the controls is left to
	 * onServiceConnected.
	 */
	private void playTrackAt(int index)
	{
		// The local index moves even without a service, so the chosen row becomes current in the
		// list.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		// The track is looked up through the adapter, so the index must be a row index valid for
		// the adapter's playlist.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		
		if (item != null && audioService != null)
		{
			// The service gets this screen's list first, so the TRACK_INDEX extra refers to that
			// list.
			audioService.setPlaylist(playlist);
			// Every explicit play starts the track from its beginning.
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			
			// The action comes from the service itself, so the intent carries whatever play action
			// that service handles.
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev794332.app991582.extra.TRACK_INDEX", index);
			startService(playIntent);
			
			// Forces setTitleText to look the view up again and lets updatePlaybackControls
			// replace the title.
			titleView = null;
			
			// Bind now if the service was not bound yet
			
			if (serviceBound == false)
			{
				bindingPending = true;
				bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}
			
			updatePlaybackControls();
		}
	}
	
	/**
	 * When true, the next refresh or service connection plays track 0 of this list. onCreate
	 * resets it on every creation.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The menu's refresh item. It is null before onCreateOptionsMenu and for fixed lists, which
	 * have no refresh item.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressStartPending;
	/**
	 * True for expandable lists. It decides whether onCreateOptionsMenu keeps the refresh item,
	 * and it is saved and restored with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open or about to be. Its OK button and its cancel clear
	 * it.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * The six trackInfo strings are what applyTrackInfo copies into the dialog. fillStreamInfo,
	 * the metadata callbacks and the restored state set them, and an empty or null value hides
	 * that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is null when no fetch is pending, and onCreate
	 * reads a saved copy as an interrupted fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch, kept so onDestroy and the progress dialog's cancel can stop it.
	 * It is null when no fetch runs.
	 */
	MetadataTask metadataTask;
	/**
	 * volatile, so a write made on another thread is seen by later reads in isNewUri.
	 */
	volatile String lastBadUri;
	/**
	 * This screen's list. onServiceConnected can swap it for the service's own instance when the
	 * two match, and the manager's list replaces it after a load or an expansion.
	 */
	private Playlist playlist;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. It is null before the first connection.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheConnection. While it is null, the cache actions start AudioCacheService
	 * with an intent instead.
	 */
	private AudioCacheService cacheService;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheCallbacks metadataLoader;

	private boolean playlistExpandable;
	private Toast toast = null;
	/**
	 * onStart replaces this with the stored player mode.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * 0xDF alpha over white, used until the theme or toolbar swatch supplies colors.
	 */
	@ColorInt private int primaryColor = 0xDFFFFFFF;
	/**
	 * The accent starts equal to the primary color until applyThemeColors derives it.
	 */
	@ColorInt private int accentColor = 0xDFFFFFFF;

	// Flag indicating whether we have called bind on the service.
	
	private boolean serviceBound = false;
	private boolean bindingPending = false;

	// Whether the cache service is bound
	
	private boolean cacheBound;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Feature switches. They decide which long-press entries appear and whether share shows as a
	 * toolbar icon.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareIconEnabled = true;
	/**
	 * The blink phase: the next tick shows the time when this is true and hides it when false.
	 */
	private boolean timeVisible = false;

	/**
	 * Connects this screen to AudioService. On connect it refreshes the controls and restarts the
	 * blink if this list is paused. It then reconciles the local and service playlists and runs
	 * any deferred auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
	        // The binder must be a ServiceBinder; any other binder fails this cast.
	        ServiceBinder b = (ServiceBinder)binder;

	        // The result is checked for null before any use below.
	        audioService = (AudioService)b.serviceReference.get();
	        
			// Establish bound state and get current track state
	        
			serviceBound = true;
			// bindingPending stays true after connecting. onStart binds only when both flags are
			// false, and onStop clears them together.
			updatePlaybackControls();
			
			if (audioService != null)
			{
				// Only a pause on this screen's list restarts the blink, the same rule the Paused
				// broadcast follows.
				if (isPlayingCurrentPlaylist())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			
			if (playlist != null && audioService != null)
			{
				// We will have a local playlist, but we must match that up to what is
				// currently being played.
				
				Playlist ap = audioService.getPlaylist();
				
				// A service with no list or an empty one is given the local list, so play and next
				// act on this activity's tracks.
				if (ap == null || ap.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// On a match the service's instance is adopted, so the current index and state
					// are shared. A different list in the service is left as it is and keeps
					// playing.
					if (playlist.matches(ap))
					{
						playlist = ap;
						
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						
						if (adapter != null)
							adapter.setPlaylist(ap);
					}
				}

				// Auto-play deferred from refreshPlaylistView runs here, once the service exists.
				// Both flags are cleared so it runs only once.
				if (autoPlayIndex >= 0)
				{
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			
			// Refresh the shuffle and repeat indicators
							
			updateShuffleIndicator(getShuffleMode());
			// Both indicators follow the modes stored in preferences, not the service's own modes.
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared here. audioService keeps the old reference until the next
		// connection or onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Establish unbound state
			
			serviceBound = false;
		}
	};
	
	/**
	 * On each connect, the cache service is pointed first at the shared cache file and then at
	 * this screen's own file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
	        ServiceBinder b = (ServiceBinder)binder;
	        
	        cacheService = (AudioCacheService)b.serviceReference.get();
	        
	        cacheBound = true;
			
			// Tell it which cache files to use
			
			cacheService.mergeFile("audio_cache.dat");
			// Shared and per-activity cache files.
			cacheService.switchToFile("Audio549071_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			metadataLoader = null;
		}
	};
	
	/**
	 * Each tick flips the current-time view between visible and invisible. stopTimeBlink stops
	 * this and leaves it visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (timeVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				
				timeVisible = !timeVisible;
			}
		}
	});
	
	/**
	 * A Handler built with no looper argument uses the creating thread's looper. For an activity
	 * that is the main thread, so work posted here runs there.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * -1 means there is no auto-play request. onCreate reads a request from the AutoPlayTrack
	 * extra.
	 */
	private int autoPlayIndex = -1;

	// ----------------------------------------------------------------------------------------------------------
	// Methods for handling UI events and updates
	// ----------------------------------------------------------------------------------------------------------
	 
	private SharedPreferences getPlaybackPrefs()
	{
		// Repeat and shuffle modes live in this file under REPEAT_MODE and PLAYLIST_MODE, shared
		// across activities that open the same name.
		return getSharedPreferences("com.mivorio.dev794332.app991582.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies a repeat mode everywhere it is kept: the service, the local list, the indicator and
	 * the stored preference that getRepeatMode reads back. A null or empty message changes the
	 * mode silently, which is how the menu items call it.
	 */
	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPlaybackPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the mode is on disk before the toast shows.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Follows the same steps as setRepeatMode, for shuffle. Choosing SHUFFLE reorders the local
	 * list and, unless the service's list already has the same order, that list too. Choosing
	 * SEQUENTIAL only sets the mode field on each list.
	 */
	private void setShuffleMode(ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			
			if (mode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Skip a second shuffle when the service's list already has the local order. This happens
		// when both refer to the same list adopted in onServiceConnected, where the local shuffle
		// has already reordered it.
		Playlist ap = (audioService != null) ? audioService.getPlaylist() : null;
		
		if (ap != null)
		{
			ap.shuffleMode = mode;
				
			if (mode == ShuffleMode.SHUFFLE)
			{
				if (playlist == null || ap.hasSameOrder(playlist) == false)
				{
					ap.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		SharedPreferences prefs = getPlaybackPrefs();
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Preferences decide the mode on every call, so the indicator, the menu checks and newly built
	 * lists all follow the last stored choice. OFF is used when nothing is stored.
	 */
	private RepeatMode getRepeatMode()
	{
		RepeatMode mode = null;
		
		SharedPreferences prefs = getPlaybackPrefs();
		
		if (prefs != null)
		{
			// RepeatMode.valueOf never returns null: it throws IllegalArgumentException for a
			// stored name that is not a constant. So the fallback below runs only when prefs is
			// null.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = RepeatMode.OFF;
		}
		
		return mode;
	}

	/**
	 * Works like getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
	 */
	private ShuffleMode getShuffleMode()
	{
		ShuffleMode mode = null;
		
		SharedPreferences prefs = getPlaybackPrefs();
		
		if (prefs != null)
		{
			// ShuffleMode.valueOf never returns null and throws for an unknown stored name. The
			// fallback chain below is reached only when prefs is null.
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}

	/**
	 * Stores the first fully visible row in this activity's private preferences, committed
	 * synchronously. With a list it also stores the list's playback state and current index.
	 */
	private void savePlaylistPosition()
	{
		if (layoutManager == null)
		{
			return;
		}
		
		// -1 means no row is fully visible, for example an empty list, and is stored as 0.
		int i = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (i == -1)
			i = 0;

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putInt("listIndex", i);

				if (playlist != null)
				{
					// playlist.playbackState must be non-null here, since its name is stored.
					editor.putString("playerState", playlist.playbackState.name());
					// getCurrentIndex can be -1 when the list has no current track; that value is
					// stored as it is.
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}

	// ----------------------------------------------------------------------------------------------------------
	// Menu methods
	// ----------------------------------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflated each time the menu is created. The refresh item is kept only for expandable
		// lists, and a spinner requested earlier is replayed on it.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With the icon enabled, share always sits on the toolbar; otherwise the item is removed
		// from the menu.
		if (shareIconEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// Only expandable playlists get a refresh item. A spinner requested before the menu
		// existed is replayed from progressStartPending.
		if (needRefreshAction)
		{
			// Kept so showRefreshAction and hideRefreshAction can swap this item's action view.
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (progressStartPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs before every display of the menu, so the checked shuffle and repeat items follow any
	 * changes made with the indicator buttons in the meantime.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			
			if (submenu != null)
			{
				ShuffleMode mode = getShuffleMode();
				int checkedResId;
				
				if (mode == ShuffleMode.SEQUENTIAL)
					checkedResId = R.id.shuffle_mode_off;
				else
					checkedResId = R.id.shuffle_mode_on;
				
				MenuItem menuItem = submenu.findItem(checkedResId);
				
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			
			if (submenu != null)
			{
				RepeatMode mode = getRepeatMode();
				int checkedResId;
				
				switch (mode)
				{
					case OFF:
						checkedResId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedResId = R.id.repeat_mode_all;
						break;
					// An unexpected mode checks the off item.
					default:
						checkedResId = R.id.repeat_mode_off;
				}
				
				MenuItem menuItem = submenu.findItem(checkedResId);
				
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
			// This item only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.repeat_mode_off:
				// Repeat changes need a playlist. Without one the item stays unhandled and passes
				// to the base class.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				// Shuffle applies even without a playlist; handled stays false, so the base class
				// also sees the item.
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				
				// Reported as handled even without a service, so the base class never receives
				// stop.
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// The row position is saved first, so the refresh after expansion scrolls back to
				// the same row.
				savePlaylistPosition();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.share:
			{
				// Example: a remote track titled Song playing in the service gives the
				// listening_to text around Song, then a space and the track's uri. With no track
				// anywhere, the app's name fills the listening_to text.
				String message = "";
				
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					
					
					// The placeholder no-track text is never shared as a title.
					if (trackTitle != null && trackTitle.length() > 0 &&
							trackTitle.equals(getString(R.string.no_track)) == false)
					{
						message = getString(R.string.listening_to, 
								trackTitle);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					
					if (currentItem != null && currentItem.isRemote())
					{
						if (message.length() > 0)
							message += " ";
						
						message += currentItem.uri;						
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a service track, the local list's current item is described instead.
					message = describeItem(playlist.getCurrentItem());
				}
				
				// Falls back to the app's label when nothing about a track is known.
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, 
							AppUtil.getAppName(this, appNameId));
				}
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				
				startActivity(sendIntent);
				handled = true;
				break;
			}
		}
		
		// Unhandled items reach the base class, including the two shuffle items.
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * True only when a service exists, a local list exists and that list matches the list the
	 * service holds.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}
	
	/**
	 * Builds the long-press menu. Each entry's group id selects the action in
	 * onContextItemSelected, and its item id carries the row's playlist index. Here group 6 is
	 * track info, 1 ringtone, 2 notification sound, 3 alarm sound and 4 share. An invalid index
	 * adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				
		        // Add options for our image track info dialog
		        menu.add(6, index, 0, R.string.audio_context_menu_track_info);			
			}
			else
			{
				// A row whose item is null gets a generic header and no track info entry, but it
				// can still get the sound and share entries.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry appears only with voice telephony; setRingtoneOrSound checks this
			// again.
			if (ringtoneEnabled && hasTelephony() == true)
			{
		        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationEnabled == true)
			{
		        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmEnabled)
			{
		        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled)
			{
		        menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id. Every group it handles returns true, even when a disabled
	 * feature or a missing item made it do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AudioItem pi;
		// The item id is the playlist index set in onCreateItemContextMenu; the group id selects the
		// action.
		int index = item.getItemId();
		
        // If the user has selected an item, process it
        
        if (index != AdapterView.INVALID_POSITION)
        {
	        switch (item.getGroupId())
	        {
	        	case 1:
		    		if (ringtoneEnabled == false)
		    			break;

	        		// Settings write access is needed first. Without it the settings screen is
	        		// requested, and onActivityResult then resumes with the storage permission.
	        		if (canWriteSettings())
	        		{
	        			requestStoragePermission(RINGTONE_PERMISSION_REQUEST, index);
	        		}
	        		else
	        			requestSettingsPermission(RINGTONE_PERMISSION_REQUEST, index);
		        	break;
		        	
	        	// Notification and alarm sounds follow the same settings-then-storage chain, each
	        	// with its own request code.
	        	case 2:
		    		if (notificationEnabled == false)
		    			break;

	        		if (canWriteSettings())
	        		{
	        			requestStoragePermission(NOTIFICATION_PERMISSION_REQUEST, index);
	        		}
	        		else
	        			requestSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, index);
	        		break;

	        	case 3:
		    		if (alarmEnabled == false)
		    			break;

	        		if (canWriteSettings())
	        		{
	        			requestStoragePermission(ALARM_PERMISSION_REQUEST, index);
	        		}
	        		else
	        			requestSettingsPermission(ALARM_PERMISSION_REQUEST, index);
	        		break;
		        	
		        // The share text comes from describeItem. A missing item or a missing list shows
		        // an error toast instead, and nothing is shared.
		        case 4:
		        {
		        	Intent shareIntent = null;
			        
		    		if (shareEnabled == false)
		    			break;
		    		
		    		if (playlist != null)
		    		{
		    			pi = playlist.getItem(index);
		    			
		    			if (pi != null)
		    			{
		    				String message = describeItem(pi);
		    				
		    				if (message.length() == 0)
		    				{
		    					message = getString(R.string.listening_to, 
		    							AppUtil.getAppName(this, appNameId));
		    				}
		    				
							shareIntent = new Intent(Intent.ACTION_SEND);
	    					shareIntent.setType("text/plain");
	    					shareIntent.putExtra(Intent.EXTRA_TEXT, message);
		    			}
		    			else
		    			{
		    				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    			}
		    		}
		    		else
		    		{
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    		}
		    		
	    			if (shareIntent != null)
	    			{
	    				startActivity(shareIntent);
	    			}
		        	break;
		        }
		        	
		        case 6:

		        	if (playlist != null)
		        	{
			         	pi = playlist.getItem(index);
			        
			        	if (pi != null)
				        {
			        		pi.type.isLiveStream();
							pendingItem = pi;
							// Showing this dialog makes onPrepareDialog start the metadata fetch
							// for pendingItem.
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
		        	}
					break;
					
		        // Download and play applies only to downloadable items that are not live streams.
		        // The cache service receives a PendingIntent that later starts AudioService on
		        // this track, with this list's id and a load intent for its saved file.
		        case 11:	// Download and play

		        	if (playlist != null)
		        	{
			         	pi = playlist.getItem(index);
			        
			        	if (pi != null && pi.isDownloadable() && !pi.type.isLiveStream())
				        {
			        		// Each PendingIntent gets its own request code. Intents that differ
			        		// only in extras would otherwise match an earlier PendingIntent, and
			        		// with flags 0 its old extras would be reused.
			        		int requestCode = IdGenerator.next();
			        		Playlist p = playlist;
							String title = pi.title;
			        		Intent intent = new Intent("com.mivorio.dev794332.app991582.audio.action.PLAY",
							                               null,
		 								                   this,
		 								                   AudioService.class);
			        		
							intent.putExtra("com.mivorio.dev794332.app991582.extra.TRACK_INDEX", index);
							intent.putExtra("com.mivorio.dev794332.app991582.extra.PLAYER_TYPE", 0);
							
							if (p != null)
								intent.putExtra("com.mivorio.dev794332.app991582.extra.PLAYLIST_ID", p.id);

							intent.putExtra("com.mivorio.dev794332.app991582.extra.PLAYLIST_MANAGER_PREFIX", Audio549071_PlaylistManager.getActionPrefix());
							
							if (title != null && title.isEmpty() == false)
								intent.putExtra("com.mivorio.dev794332.app991582.extra.TITLE", title);
							
							// The load intent names the same playlist file as loadPlaylist and
							// savePlaylist.
							Intent loadIntent = Audio549071_PlaylistManager.createLoadIntent(this, "Audio549071_playlist.json"); 			
							// A second fresh request code keeps this load PendingIntent distinct
							// from earlier ones for other tracks.
							intent.putExtra("com.mivorio.dev794332.app991582.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							
							PendingIntent opIntent = PendingIntent.getService(this, 
																			  requestCode, 
																			  intent, 
																			  0);

							if (opIntent != null)
							{
				        		if (cacheService != null)
				        		{
									// The bound service takes the request directly; otherwise it
									// is started with the same autoplay intent.
									cacheService.startDownload(pi.uri, false, true, opIntent);
				        		}
				        		else
				        		{
				        			Intent cacheIntent = new Intent("com.mivorio.dev794332.app991582.AudioCache.action.DOWNLOAD",
				        								   null,
														   	   getApplicationContext(), 
														   	   AudioCacheService.class);

				                	cacheIntent.putExtra("com.mivorio.dev794332.app991582.extra.FROM_URI", pi.uri);
				                	cacheIntent.putExtra("com.mivorio.dev794332.app991582.extra.AUTOPLAY", true);
				                	cacheIntent.putExtra("com.mivorio.dev794332.app991582.extra.AUTOPLAY_INTENT", opIntent);
				                	
									startService(cacheIntent);
				        		}
				        		
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
				        }
		        	}
					break;
					
		        // Queues a download without playing it. The fallback intent sends AUTOPLAY false
		        // for the same reason.
		        case 12:	// Add to cache

		        	if (playlist != null)
		        	{
			         	pi = playlist.getItem(index);
			        
			        	if (pi != null && pi.isDownloadable() && !pi.type.isLiveStream())
				        {
			        		// The bound service queues the download directly; otherwise the
			        		// service is started with a DOWNLOAD intent.
			        		if (cacheService != null)
			        		{
								cacheService.queueDownload(pi.uri);
			        		}
			        		else
			        		{
			        			Intent cacheIntent = new Intent("com.mivorio.dev794332.app991582.AudioCache.action.DOWNLOAD",
			        								   null,
													   	   getApplicationContext(), 
													   	   AudioCacheService.class);

			                	cacheIntent.putExtra("com.mivorio.dev794332.app991582.extra.FROM_URI", pi.uri);
			                	cacheIntent.putExtra("com.mivorio.dev794332.app991582.extra.AUTOPLAY", false);
			                	
								startService(cacheIntent);
			        		}
				        }
		        	}
					break;
					
		        // Cancelling needs the bound cache service; without it this entry does nothing.
		        case 13:
		        	if (playlist != null && cacheService != null)
		        	{
			         	pi = playlist.getItem(index);
		        		
			        	if (pi != null)
			        	{
			        		cacheService.cancelDownload(pi.uri);
			        	}
		        	}
					break;
					
		        // Both play groups start the chosen track from its beginning through playTrackAt.
		        case 14:	// Start playing now
					playTrackAt(index);

					getEventName();
					getActivityTitleForAnalytics();
		        	break;
					
		        case 15:
					playTrackAt(index);
					
					getEventName();
					getActivityTitleForAnalytics();
		        	break;
					
		        case 16:	// Pause
		        {
		        	if (audioService != null && playlist != null)
		        	{
		        		Playlist ap = audioService.getPlaylist();
		        		
		        		boolean isCurrentList = playlist.matches(ap);
		        		
		        		// Pause, stop and rewind act on the service only for the current track of
		        		// the list it plays.
		        		if (isCurrentList && playlist.isCurrent(index))
						{
			        		if (audioService != null)
			        		{
			        			audioService.startPosition = 0;
			        			audioService.setAutoPlay(false);
			        			
								startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			        		}
						}
		        	}
					break;
		        }
					
		        case 17:	// Stop
		        {
		        	if (audioService != null && playlist != null)
		        	{
		        		Playlist ap = audioService.getPlaylist();
		        		
		        		boolean isCurrentList = playlist.matches(ap);

	        			if (isCurrentList && playlist.isCurrent(index))
						{
			        		if (audioService != null)
			        		{
			        			audioService.startPosition = 0;
			        			audioService.setAutoPlay(false);
			        			
								startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			        		}
						}
		        	}
					break;
		        }
					
		        case 18:	// Rewind to the start
		        {
		        	if (audioService != null && playlist != null)
		        	{
		        		Playlist ap = audioService.getPlaylist();
		        		
		        		boolean isCurrentList = playlist.matches(ap);

	        			boolean reset = false;
		        		
		        		// Rewinding also resets the stored resume position. For other tracks only
		        		// that position is reset, when the cache service is bound.
		        		if (isCurrentList && playlist.isCurrent(index))
		        		{
		        			audioService.startPosition = 0;
		        			audioService.setAutoPlay(false);
		        			audioService.seekTo(0);
		        			
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							
		        			reset = true;
		        		}
		        		else if (cacheService != null)
		        		{
						    cacheService.setProgress(playlist.getUri(index), 0);
						    reset = true;
		        		}
		        		
		        		// Rows are redrawn so the reset progress shows at once.
		        		if (reset)
		        		{
		        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        			
		        			if (adapter != null)
		        				adapter.notifyDataSetChanged();
		        		}
		        	}
					break;
		        }
					
		        // Deletes the cached file through the bound service, or by starting the service
		        // with a DELETE intent.
		        case 19:		// Delete from cache

		        	if (playlist != null)
		        	{
			         	pi = playlist.getItem(index);
		        		
			        	if (pi != null)
			        	{
			        		if (cacheService != null)
			        		{
			        			cacheService.deleteCachedFile(pi.uri);
			        		}
			        		else
			        		{
			        			Intent cacheIntent = new Intent("com.mivorio.dev794332.app991582.AudioCache.action.DELETE",
			        								   null,
													   	   getApplicationContext(), 
													   	   AudioCacheService.class);

			                	cacheIntent.putExtra("com.mivorio.dev794332.app991582.extra.FROM_URI", pi.uri);
			                	
								startService(cacheIntent);
			        		}
			        	}
		        	}
					break;

		        default:
					return super.onContextItemSelected(item);
	        }
        }
        else
		{
			return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * This is the step that needs storage. It records the request, then either acts at once, asks
	 * the system, or shows an explanation first. A system answer comes back through
	 * onRequestPermissionsResult, which reads the recorded index.
	 */
	private void requestStoragePermission(int requestCode, int index)
	{
		// Stored before any dialog, so the permission result or settings result can find which
		// sound to set and for which track. -1 in either means nothing pending.
		pendingPermissionRequest = requestCode;
		pendingPermissionArg = index;
		
		// WRITE_EXTERNAL_STORAGE is checked even after settings access was granted, because both
		// are needed before the sound is set.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
	        	// Show an explanation dialog
				
				String question = getString(R.string.file_save_permission_request);
		
				DialogInterface.OnClickListener buttonListener = 
						new DialogInterface.OnClickListener()
				{
				    public void onClick(DialogInterface dlg, int buttonId) 
				    {
				    	switch (buttonId)
				    	{
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingPermissionArg = -1;
								break;
							// pendingPermissionRequest still equals requestCode at this point, so
							// the system result carries the same code.
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission
								
								ActivityCompat.requestPermissions(Audio549071.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								
								break;
							default:
								pendingPermissionRequest = -1;
								pendingPermissionArg = -1;
								break;
				    	}
				    }
				};
				
				DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dlg)
					{
						pendingPermissionRequest = -1;
						pendingPermissionArg = -1;
					}
				};
				
				showPermissionDialog(question, buttonListener, listener);
			}
			else
			{
				// No explanation needed, we can request the permission.
				
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission is already held, so act at once and clear the pending state. No result
			// callback will arrive for this request.
			switch (requestCode)
			{
				case RINGTONE_PERMISSION_REQUEST:
					setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_PERMISSION_REQUEST:
					setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_PERMISSION_REQUEST:
					setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingPermissionRequest = -1;
			pendingPermissionArg = -1;
		}
	}
	
	/**
	 * One click listener handles both buttons and branches on the button id. A back press or an
	 * outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog(String question, 
			DialogInterface.OnClickListener buttonListener, 
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			   .setMessage(question)
			   .setPositiveButton(android.R.string.ok, buttonListener)
			   .setNegativeButton(android.R.string.cancel, buttonListener)
			   .setOnCancelListener(cancelListener)
			   .create()
			   .show();
	}

	/**
	 * Codes 1 to 3 map to ringtone, notification and alarm. Any other code belongs to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// The track index comes from the stored pending argument, because the
					// permission callback carries only the request code.
					setRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
	
				break;
			}
	
			case NOTIFICATION_PERMISSION_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
	
				break;
			}
	
			case ALARM_PERMISSION_REQUEST: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
	
				break;
			}
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		// Cleared after every result, granted or not, and also for codes handled by the base
		// class.
		pendingPermissionRequest = -1;
		pendingPermissionArg = -1;
	}
	
	/**
	 * Records the request, then explains it before opening the write-settings screen. Callers
	 * reach this only when canWriteSettings is false.
	 */
	private void requestSettingsPermission(int requestCode, int index)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionArg = index;
		
    	// Show an explanation dialog
		
		String question = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener buttonListener = 
				new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dlg, int buttonId) 
		    {
		    	switch (buttonId)
		    	{
					case DialogInterface.BUTTON_NEGATIVE:
						pendingPermissionRequest = -1;
						pendingPermissionArg = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Request the permission

						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen is opened for this app's own package.
						intent.setData(Uri.parse("package:com.mivorio.dev794332.app991582"));
						// The user's choice returns through onActivityResult with request code 50.
						startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_FILE);
						break;
					}
					default:
						pendingPermissionRequest = -1;
						pendingPermissionArg = -1;
						break;
		    	}
		    }
		};
		
		DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dlg)
			{
				pendingPermissionRequest = -1;
				pendingPermissionArg = -1;
			}
		};
		
		showPermissionDialog(question, buttonListener, listener);
	}
	
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		
		// Below API 23 (M), writing system settings is granted at install, so no runtime check is
		// needed.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}

	// Shows the track info dialog for a live stream once Audio549071DownloadListener has its stream
	// info
	
	static void loadTrackInfo(final Audio549071 audio, final AudioItem item, final StreamInfo info)
	{
		clearTrackInfo(audio);
		
		// The handler was created with the activity, so dialog changes run on that thread
		// whichever thread completes the fetch.
		if (audio.handler != null)
		{
			audio.handler.post(new Runnable() 
			{
				public void run()
				{
					// The progress dialog is removed before the info dialog shows, so the two are
					// never both open.
					audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
					// fillStreamInfo runs inside the posted task, so the fields change on the same
					// thread that prepares and shows the dialog.
					audio.fillStreamInfo(item, info);
					resetTrackInfoScroll(audio);
					audio.showingTrackInfo = true;
					audio.showDialog(DIALOG_TRACK_INFO);
					audio.isNewUri(item.uri);
				}
			});
		}
	}
	
	// Marks the fetch as finished, so a later save does not restart it
	
	static void clearTrackInfo(Audio549071 audio)
	{
		audio.metadataTask = null;
		audio.pendingItem = null;
	}
	
	// The info dialog opens at its top
	
	static void resetTrackInfoScroll(Audio549071 audio)
	{
		audio.trackInfoScrollY = 0;
	}
	
	// Copies the track info fields into the info dialog's views, hiding empty sections
	
	static void applyTrackInfo(final Audio549071 audio)
	{
		// Nothing happens before onCreateDialog has inflated trackInfoView. onPrepareDialog calls
		// this only after that has happened.
		if (audio.trackInfoView != null)
		{
			TextView view;

			view = audio.trackInfoView.findViewById(R.id.title_text);
			
			if (view != null)
			{
				// The title section always shows, with track_has_no_title when the title is null
				// or empty.
				if (audio.trackInfoTitle != null && audio.trackInfoTitle.length() > 0)
					view.setText(audio.trackInfoTitle);
				else
					view.setText(audio.getString(R.string.track_has_no_title));
			}
			
			View heading;
			View line;
			
			// Artist, album, year, shoutcast and description all follow one pattern: heading, line
			// and text show together when the value is non-empty, and all three are hidden
			// otherwise.
			heading = audio.trackInfoView.findViewById(R.id.artist_heading);					
			line = audio.trackInfoView.findViewById(R.id.artist_line); 
			view = audio.trackInfoView.findViewById(R.id.artist_text);
			
			if (audio.trackInfoArtist != null && audio.trackInfoArtist.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				
				if (line != null)
					line.setVisibility(View.VISIBLE);
				
				// If we have it, show it and its title
				
				if (view != null)
				{
					view.setText(audio.trackInfoArtist);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				
				if (line != null)
					line.setVisibility(View.GONE);
				
				// Otherwise, hide the artist info item
				
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
			}
			
			heading = audio.trackInfoView.findViewById(R.id.album_heading);					
			line = audio.trackInfoView.findViewById(R.id.album_line); 
			view = audio.trackInfoView.findViewById(R.id.album_text);
			
			if (audio.trackInfoAlbum != null && audio.trackInfoAlbum.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				
				if (line != null)
					line.setVisibility(View.VISIBLE);
				
				// If we have it, show it and its title
				
				if (view != null)
				{
					view.setText(audio.trackInfoAlbum);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				
				if (line != null)
					line.setVisibility(View.GONE);
				
				// Otherwise, hide the album info item
				
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
			}
			
			heading = audio.trackInfoView.findViewById(R.id.year_heading);					
			line = audio.trackInfoView.findViewById(R.id.year_line); 
			view = audio.trackInfoView.findViewById(R.id.year_text);
			
			if (audio.trackInfoYear != null && audio.trackInfoYear.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				
				if (line != null)
					line.setVisibility(View.VISIBLE);
				
				// If we have it, show it and its title
				
				if (view != null)
				{
					view.setText(audio.trackInfoYear);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				
				if (line != null)
					line.setVisibility(View.GONE);
				
				// Otherwise, hide the year info item
				
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
			}
			
			heading = audio.trackInfoView.findViewById(R.id.shoutcast_heading);					
			line = audio.trackInfoView.findViewById(R.id.shoutcast_line); 
			view = audio.trackInfoView.findViewById(R.id.shoutcast_text);
			
			if (audio.trackInfoShoutcast != null && audio.trackInfoShoutcast.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				
				if (line != null)
					line.setVisibility(View.VISIBLE);
				
				// If we have it, show it and its title
				
				if (view != null)
				{
					view.setText(audio.trackInfoShoutcast);
					view.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				
				if (line != null)
					line.setVisibility(View.GONE);
				
				// Otherwise, hide the shoutcast status info item
				
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
			}
			
			heading = audio.trackInfoView.findViewById(R.id.description_heading);					
			line = audio.trackInfoView.findViewById(R.id.description_line); 
			view = audio.trackInfoView.findViewById(R.id.description_text);
			
			if (audio.trackInfoDescription != null && audio.trackInfoDescription.length() > 0)
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				
				if (line != null)
					line.setVisibility(View.VISIBLE);
				
				// If we have it, show it and its title
				
				if (view != null)
				{
					view.setText(audio.trackInfoDescription);
					view.setVisibility(View.VISIBLE);
					
		            // The saved scroll position is reapplied only when a description is shown.
		            final ScrollView sv = audio.trackInfoView.findViewById(R.id.scrollview);
		            
		            if (sv != null)
		            {
		            	// Scrolling is posted so it runs after the dialog's layout, when
		            	// the content height is known.
		            	sv.post(new Runnable()
		            	{
							@Override
			                public void run()
							{
							    sv.scrollTo(0, audio.trackInfoScrollY);
			                }
		            	});
		            }				            
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				
				if (line != null)
					line.setVisibility(View.GONE);
				
				// Otherwise, hide the description info item
				
				if (view != null)
				{
					view.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Fills the info fields for a live stream. Artist, album and year are always emptied, and the
	 * description always comes from the item.
	 */
	private void fillStreamInfo(AudioItem item, StreamInfo info)
	{
		// empty() is compared by reference, as the sentinel onPrepareDialog passes when no fetch
		// is made.
		if (info != null && info != StreamInfo.empty())
		{
			String separator = System.getProperty("line.separator");
			
			// getSongTitle must not return null, since its length is read directly. Example: item
			// title Radio with song title Tune gives Radio, an empty line, then Tune.
			if (info.getSongTitle().length() > 0)
			{
				// The line separator is the platform's, so the stream title sits two lines below
				// the item title.
				trackInfoTitle = item.title + separator + separator + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			
			StringBuilder sb = new StringBuilder();
			
			// A status of 0 reads offline; any other value reads online.
			sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
				.append(separator)
				.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
				.append(separator)
				.append(getString(R.string.metadata_peak_listeners, info.peakListeners))
				.append(separator)
				.append(getString(R.string.metadata_max_listeners, info.maxListeners))
				.append(separator)
				.append(getString(R.string.metadata_bitrate, info.bitrate));
			
			// The stream status has five lines joined by the separator, with no separator after
			// the last. The listener counts and the bitrate are filled in through their format
			// strings.
			trackInfoShoutcast = sb.toString();
		}
		else
		{
			// Without stream info only the item's title is used, and the shoutcast text is emptied
			// so its section hides.
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	// Keeps the playlist the service is playing in step with a newly loaded one
	
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Nothing happens without a service reference or a new list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist ap = audioService.getPlaylist();
			
			if (ap != null)
			{
				Playlist.prepare();
				
				// Only acts when the service plays a list that differs from the local one but is
				// the same as the new one. The current track is then carried into the new list.
				if (ap.matches((Object) playlist) == false)
				{
					if (ap.matches(newPlaylist) == false)
						return;
					
					// Example: the service holds index 3, but item 3 is not the track it is
					// playing. If the new list has that track at 5, found by item or by uri, the
					// new list's current index becomes 5.
					int index = ap.getCurrentIndex();
					
					// The service's index no longer points at the track it plays, so find that
					// track in the new list, first by item and then by uri. If neither matches,
					// the index stays -1.
					if (index == -1 || !AudioItem.areSame(ap.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
						{
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				
				// The player state follows the service, so the list view shows the correct playing
				// or paused row.
				newPlaylist.playbackState = audioService.getState();
			}
			
			// The new list is handed to the service even when it had none, and playback of a new
			// track starts from 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	private boolean cachedFileExists(String path)
	{
		// Needs the bound cache service and a non-empty path; otherwise the file counts as
		// missing.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		// Constructors
		
		public AudioCacheServiceReceiver() 
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives AudioService's local broadcasts, registered in onStart. It mirrors them in the
	 * controls, the title and the row marks.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		// Constructors
		
		public AudioServiceReceiver() 
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts are ignored unless the service plays this activity's playlist, so another
			// list's playback never drives these controls.
			if (isPlayingCurrentPlaylist() == false)
			{
				return;
			}

			if ("com.mivorio.dev794332.app991582.broadcast.STATE_CHANGED".equals(action))
			{
				String value = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.STATE");
				intent.getIntExtra("com.mivorio.dev794332.app991582.extra.PLAYER_TYPE", 0);
				
				// valueOf throws on a null or unknown state string, so the service must always
				// send a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
				
				// Any other constant changes nothing before the row redraw below.
				switch (state)
				{
					// Preparing shows the new title and the pause button, and resets progress and
					// time to zero before playback begins.
					case Preparing:
						if (audioService != null)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						
						updatePlayButtons(true);
						stopTimeBlink();
						
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setCurrentTimeText("0:00");
						break;
						
					case Playing:
						// Update the metadata and start polling for position updates

						updatePlaybackControls();
						
						updatePlayButtons(true);
						stopTimeBlink();
						break;
						
					// onStop may have cleared seekBar, so it is looked up again before being
					// reset.
					case Stopped:
						// Update the controls
						
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						stopTimeBlink();
						
						// After a stop the title is blanked unless it already shows the no-track
						// text.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
						{
							setTitleText("");
						}
						break;
						
					// A pause keeps the position and blinks the current time. Preparing, Playing
					// and Stopped all stop the blink.
					case Paused:
						updatePlayButtons(false);
						
						if (blinker != null)
							blinker.start();
						break;
						
					default:
						break;
				}
				
				// Rows redraw after any state change so the playing mark follows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev794332.app991582.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is in the same unit as the seek bar's maximum, which
					// updatePlaybackControls takes from getDuration.
					int currentPosition = intent.getIntExtra("com.mivorio.dev794332.app991582.extra.SEEK_POSITION", 0);

					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				}
			}
			else if ("com.mivorio.dev794332.app991582.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.NOW_PLAYING_TEXT");
				
				// An empty title shows the no-track text. A real title arriving after a stop is
				// blanked, matching the Stopped case above.
				if (trackTitle == null || trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.no_track);
				}
				else if (audioService != null && 
						 audioService.getState() == AudioService.PlaybackState.Stopped &&
						 statusText != null &&
						 statusText.equals(getString(R.string.no_track)) == false)
				{
					// Blank it out once playback has stopped
					
					trackTitle = "";
				}
				
				setTitleText(trackTitle);
			}
			else if ("com.mivorio.dev794332.app991582.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev794332.app991582.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title and becomes statusText. A null message is
				// ignored.
				String errorText = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.ERROR_MESSAGE");
				
				if (errorText != null)
				{
					setTitleText(errorText);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		// Constructors
		
		public SetRingtoneReceiver() 
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev794332.app991582.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev794332.app991582.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives Audio549071_PlaylistManager's broadcasts. Loaded and expanded lists are read from
	 * the manager's static slot and replace the local list. When nothing was loaded,
	 * expandPlaylist rebuilds the list, which shows the spinner and asks the manager to save the
	 * result.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver() 
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev794332.app991582.Audio549071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, because it compares the service's list
				// with the old local list. It is true when the service has no list or already
				// plays this one.
				boolean autoPlay = audioService != null &&
							       (audioService.getPlaylist() == null ||
						           audioService.getPlaylist().matches(playlist));
				
				// The modes are read before the swap. With preferences present they come from
				// there, so replacing the list does not change them.
				RepeatMode rMode = getRepeatMode();
				ShuffleMode sMode = getShuffleMode();
				Playlist p = Audio549071_PlaylistManager.getCurrentPlaylist();
				
				// A null slot leaves the screen unchanged.
				if (p != null)
				{
					playlist = p;
					// The modes saved in playback preferences override whatever the loaded file
					// held.
					playlist.repeatMode = rMode;
					playlist.shuffleMode = sMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// A freshly loaded list is written back, so the stored copy carries the
					// current repeat and shuffle modes.
					savePlaylist();
					
					// autoPlay can be true only when audioService was non-null.
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					updatePlaybackControls();
					
					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinker != null)
									blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev794332.app991582.Audio549071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// We don't have a playlist
				
				expandPlaylist();
			}
			else if ("com.mivorio.dev794332.app991582.Audio549071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Adopt the expanded playlist
				
				boolean autoPlay = audioService != null &&
							       (audioService.getPlaylist() == null ||
						           audioService.getPlaylist().matches(playlist));
				
				RepeatMode rMode = getRepeatMode();
				ShuffleMode sMode = getShuffleMode();
				Playlist p = Audio549071_PlaylistManager.getCurrentPlaylist();
				
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = rMode;
					playlist.shuffleMode = sMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// Ends the spinner shown by expandPlaylist. Unlike the loaded case, no save starts
				// here, because the expansion request already asked the manager to save.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev794332.app991582.Audio549071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// The playlist has been saved
			}
			else if ("com.mivorio.dev794332.app991582.Audio549071.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra holds a PlaylistStatus constant name.
				String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.STATUS");
				
				if (errorMessage != null)
				{
					// valueOf throws on a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
					
					switch (status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							// Only a failed expansion stops the refresh spinner; load and save
							// errors leave the UI as it is.
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	private boolean isNewUri(String uri)
	{
		// True only for a non-null uri that differs from lastBadUri; a null uri is never new.
		return uri != null && uri.equals(lastBadUri) == false;
	}
	
	// Constants for dialog IDs
	
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Dialog ids for showDialog and removeDialog: 2 is the info dialog and 3 the progress dialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request codes 1 to 3 for the ringtone, notification and alarm storage requests.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Request code for the write-settings screen. It must differ from the permission request codes
	 * 1 to 3, which share onActivityResult with the base class.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_FILE = 50;

	/**
	 * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog runs
	 * before every show.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		final Dialog dialog;
		
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            	// Inflated without a parent, because the AlertDialog takes the view through
            	// setView.
            	LayoutInflater li = LayoutInflater.from(Audio549071.this);
    			// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
    			// its scroll position.
    			trackInfoView = li.inflate(R.layout.audio_track_info, null);
    			
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio549071.this)
                								.setTitle(R.string.audio_context_menu_track_info)
                								.setView(trackInfoView)
												.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
												{
													public void onClick(DialogInterface dialog, int whichButton)
													{
														// OK closes the dialog and clears the flag, so a
														// later save no longer restores the info dialog.
														showingTrackInfo = false;
													}
												})
												.setOnCancelListener(new DialogInterface.OnCancelListener() {

													@Override
													public void onCancel(DialogInterface dialog)
													{
														showingTrackInfo = false;
													}
												});

    			dialog = builder.create();
                break;
                
            case DIALOG_GETTING_TRACK_INFO:
            	// Indeterminate, because the fetch reports no progress, only its end.
            	ProgressDialog progress = new ProgressDialog(Audio549071.this);
            	dialog = progress;
            	
				progress.setMessage(getString(R.string.getting_track_info));
        		progress.setIndeterminate(true);
        		progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dlg)
					{
						// Cancelling only stops a running fetch; afterwards the dialog is removed
						// and the fetch state cleared.
						if (metadataTask != null)
        				{
	    					metadataTask.cancel(true);
                			metadataTask = null;
                			pendingItem = null;
	    					removeDialog(id);
        				}
        			}
				});
                break;
                
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        
        return dialog;
    }
	
	@Override
	protected void onPrepareDialog(int id, Dialog d)
	{
		super.onPrepareDialog(id, d);
		
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The fields were set before showDialog; onPrepareDialog only copies them into
				// views, hiding empty sections.
				if (showingTrackInfo)
					applyTrackInfo(this);
				break;
			case DIALOG_GETTING_TRACK_INFO:
			{
				// A local copy, so a change to pendingItem elsewhere does not affect this run.
				final AudioItem item = pendingItem;
				
				if (item != null)
				{
	            	// If we need to, start getting metadata info
					
	            	if (item.type.isLiveStream())
	            	{
	            		// A live stream is fetched only for a new URL. Otherwise the dialog opens
	            		// at once with the item's own info.
	            		if (isNewUri(item.uri))
	            		{
	            			// pendingItem stays set during the fetch so onSaveInstanceState can
	            			// restore an interrupted request.
	            			pendingItem = item;
	            			
	            			// The listener only records a bad page; a failed fetch also closes the
	            			// progress dialog with a toast.
	    	            	Downloader task = new Downloader(new Audio549071DownloadListener(this, item))
	    	            	{
	    	            		@Override
	    	            		protected void onPostExecute(Boolean read)
	    	            		{
	    	            			super.onPostExecute(read);
	    	            			
	    	            			if (!read)
	    	            			{
	    	            				clearTrackInfo(Audio549071.this);
	    	            				handler.post(new Audio549071ToastRunnable(Audio549071.this));
	    	            			}
	    	            		}
	    	            	};

	    					// Kept in metadataTask so onDestroy or a cancelled progress dialog can
	    					// stop it.
	    					metadataTask = task;
	    					task.execute(item.uri);
	            		}
	            		else
	            		{
	            			// When the uri equals lastBadUri, or is null, no fetch is made and the
	            			// item's own info shows.
	            			handler.post(new Audio549071TrackInfoRunnable(this, item));
	            		}
	            		
	            		break;
	            	}
	            	
	            	pendingItem = item;
	            	
	            	// The file's tags come as a TrackInfo; title and description are the item's.
	            	Audio549071TrackInfoCallback callback = new Audio549071TrackInfoCallback(this, item);
	            	
	            	if (item.isAsset())
	            	{
	    				// AssetMetadataTask closes the descriptor once it has read the tags.
	    				AssetMetadataTask task = new AssetMetadataTask(callback);

						metadataTask = task;
						
						try
						{
			            	String filename = item.uri;
			            	// Assets may sit under the playlist folder; for example, folder
			            	// "audio" and uri "a.mp3" open "audio/a.mp3". A list still loading
			            	// after a restore has this screen's folder.
			            	String folder = playlist != null ? playlist.folder : "Audio549071/playlist_991582_794332_549071";
				
							if (folder != null && !"".equals(folder))
							{
								filename = folder + "/" + filename;
							}
							
							// openFd throws IOException for a missing asset or one stored
							// compressed.
							AssetFileDescriptor afd = getAssets().openFd(filename);
							
				            task.execute(afd);
						}
						catch (IOException e)
						{
							// On failure the task and pending item are cleared, and the progress
							// dialog closes with a toast.
							e.printStackTrace();
							clearTrackInfo(this);
                			
	    	    			if (handler != null)
	    	    				handler.post(new Audio549071ToastRunnable(this));
						}
						
						break;
	            	}
	            	
	            	// Items that are neither live streams nor assets are read from their uri.
	            	HttpMetadataTask task = new HttpMetadataTask(callback);

					metadataTask = task;
					task.execute(item.uri);
				}
				else
				{
	    			// With no pending item, for example after a lost restore, the progress dialog
	    			// closes with a toast instead of hanging.
	    			if (handler != null)
	    				handler.post(new Audio549071ToastRunnable(this));
				}
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS_FILE:
			{
				// A refusal clears the pending request, so the storage step never runs.
				if (canWriteSettings())
				{
					// Resumes the chain started in onContextItemSelected: settings access is
					// granted, so storage permission is checked next with the saved request and
					// track index.
					if (pendingPermissionRequest != -1 && pendingPermissionArg != -1)
						requestStoragePermission(pendingPermissionRequest, pendingPermissionArg);
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingPermissionArg = -1;
				}
				
				break;
			}
		}

		// The base class always receives the result too, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Brings the cache states of the playlist items in line with the player and the cached files
	
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Runs in the background over every track of this screen's list and corrects cache states:
		 * finished marks against the files on disk, entries in DOWNLOADED, queued downloads and
		 * play marks. activity must be set before execute, because doInBackground reads it without
		 * a check. A true result makes onPostExecute redraw the rows.
		 */
		Audio549071 activity;
		
		@Override
		protected void onCancelled()
		{
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			// The result is always the Boolean returned by doInBackground.
			Boolean refresh = (Boolean)result;
			
			// A cancelled task never touches the adapter.
			if (isCancelled() == false && refresh && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean isDifferent = false;
			
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Network and media availability are read once per run, so every track sees the
				// same values.
				boolean mediaAvailable = NetworkState.isMediaAvailable();
				boolean networkAvailable = NetworkState.isAvailable();
				
				if (activity.audioService != null)
				{
					// Get playlist and update the state
					
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					
					// When the service plays another list, AudioItem.empty() is compared instead,
					// and the current-track marking below does not apply.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int trackCount = activity.playlist.size();
					
					// isCancelled is checked every iteration so onStop's cancel ends the loop
					// early.
					for (int i = 0; i < trackCount && isCancelled() == false; i++)
					{
						// Get the track
						
						AudioItem item = activity.playlist.getItem(i);
		
						if (item == null)
							continue;
						
						String key = item.uri;
		
						boolean isCurrentTrack = item.isSameTrack(currentItem);
						
						if (activity.cacheService.hasEntry(key))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(key);
							
							// A track marked downloaded loses the mark when its file is gone or
							// the storage is not mounted.
							if (cacheItem.finished)
							{
								if (mediaAvailable == false ||
										activity.cachedFileExists(cacheItem.fileName) == false)
								{
									activity.cacheService.setFinished(key, false);
									isDifferent = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED)
							{
								if (mediaAvailable &&
										activity.cachedFileExists(cacheItem.fileName))
								{
									activity.cacheService.setFinished(key, true);
								}
								else
								{
									activity.cacheService.setStatus(key, CacheState.NONE);
								}
								
								isDifferent = true;
							}
							
							CacheState cacheState = cacheItem.state;
							
							// Queued tracks start downloading once the network is available, but
							// never for live streams.
							if (networkAvailable && cacheState == CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.cacheService.queueDownload(item.uri);
								}
							}
							else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
							{
								// A playing or streaming mark on a track the service is not
								// playing becomes STOPPED.
								if (isCurrentPlaylist == false || isCurrentTrack == false)
								{
									activity.cacheService.setStatus(key, CacheState.STOPPED);
									isDifferent = true;
								}
							}
						}
		
						// If the track is playing, mark it playing (or streaming, or paused)

						if (isCurrentPlaylist && isCurrentTrack)
						{
							// The current track's mark follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped track's mark is left
							// as it is.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(key, CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setStatus(key, CacheState.PLAYING);
								}
								
								isDifferent = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(key, CacheState.PAUSED);
								
								isDifferent = true;
							}
						}
					}
				}
				else
				{
					// Get playlist and update the state
					
					int trackCount = activity.playlist.size();
					
					// Without the service only the file checks run. Play marks and queued
					// downloads are left untouched.
					for (int i = 0; i < trackCount && isCancelled() == false; i++)
					{
						// Get the track
						
						AudioItem item = activity.playlist.getItem(i);
		
						if (item == null)
							continue;
						
						String key = item.uri;
		
						if (activity.cacheService.hasEntry(key))
						{
							CacheItem cacheItem = activity.cacheService.getCacheItem(key);
							
							if (cacheItem.finished)
							{
								if (mediaAvailable == false ||
										activity.cachedFileExists(cacheItem.fileName) == false)
								{
									activity.cacheService.setFinished(key, false);
									isDifferent = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED)
							{
								if (mediaAvailable &&
										activity.cachedFileExists(cacheItem.fileName))
								{
									activity.cacheService.setFinished(key, true);
								}
								else
								{
									activity.cacheService.setStatus(key, CacheState.NONE);
								}
								
								isDifferent = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			
			// True tells onPostExecute that some state changed and the rows need redrawing.
			return new Boolean(isDifferent);
		}
	}
	
	private boolean hasTelephony()
	{
		boolean hasVoice = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        
        if (tm != null)
		{
			// PHONE_TYPE_NONE means no voice radio. Without a TelephonyManager, voice is assumed.
			hasVoice = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		
		return hasVoice;
	}

	/**
	 * Checks the storage, the list, the item, the live-stream rule and the telephony rule in turn,
	 * each failing with its own toast, then hands the item to SetRingtoneService. selectedOption
	 * must be one of the three RingtoneManager types, because the toasts and getTypeName depend on
	 * it.
	 */
	private void setRingtoneOrSound(int index, int selectedOption)
	{
		String state = Environment.getExternalStorageState();
		
		// Setting a sound requires mounted external storage; otherwise a toast names the sound
		// type.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				// An index the list rejects, such as -1, ends with the could-not-get-item toast.
				AudioItem pi = playlist.isValidIndex(index) ?
						       playlist.getItem(index) :
						                 null;
				
				if (pi != null)
				{
					// Live streams cannot become ringtones or sounds.
					if (pi.type.isLiveStream())
					{
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream, getTypeName(selectedOption)),
									   Toast.LENGTH_LONG).show();
						
						return;
					}
					
					// A ringtone needs voice telephony; notification and alarm sounds do not.
					if (hasTelephony() == false && 
							selectedOption == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
								       R.string.unable_to_set_ringtone_on_wifi,
								       Toast.LENGTH_LONG).show();
						
						return;
					}
					
					// The item travels as a parcelable extra, with the sound type as one of the
					// RingtoneManager constants.
					Intent intent = new Intent(this, SetRingtoneService.class);
					
				    intent.putExtra("com.mivorio.dev794332.app991582.SetRingtoneService.AUDIO_ITEM", pi);
				    // The folder is passed with the item so the service can locate asset tracks.
				    intent.putExtra("com.mivorio.dev794332.app991582.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				    intent.putExtra("com.mivorio.dev794332.app991582.SetRingtoneService.RINGTONE_TYPE", selectedOption);
				   
				    startService(intent);
				}
				else
				{
					Toast.makeText(this, 
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, getTypeName(selectedOption)), 
					Toast.LENGTH_LONG).show();
		}
	}

	private String getTypeName(int selectedOption)
	{
		String typeName;
		
		switch (selectedOption)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types are valid; callers pass only those.
				throw new IllegalArgumentException("Invalid type: " + selectedOption);
		}
		return typeName;
	}


	/**
	 * Builds "title (album, artist, year)" from the parts present, plus the uri when shareable.
	 * For example, title "Song" with artist "B" gives "Song (B)".
	 */
	private String describeItem(AudioItem pi)
	{
		// Starts empty, so a null item or an item with neither title nor uri still gets the
		// listening_to text.
		String message = "";
		
		if (pi != null)
		{
			String title = pi.title;
			
	    	if (title != null && 
	    			title.length() > 0)
	    	{
				String album = pi.album;
				String artist = pi.artist;
				String year = pi.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				StringBuilder b;
				
				// Only the parts that are present go inside the parentheses, separated by commas
				// in album, artist, year order. Album A with year Y gives Song (A, Y). With no
				// parts there are no parentheses.
				if (hasAlbum || hasArtist || hasYear)
				{
					b = new StringBuilder();
			   	
					b.append(title);
					b.append(" (");
					if (hasAlbum)
					{
						b.append(album);
						
						if (hasArtist)
						{
							b.append(", ");
							b.append(artist);
						}
						
						if (hasYear)
						{
							b.append(", ");
							b.append(year);
						}
					}
					else if (hasArtist)
					{
						b.append(artist);
						
						if (hasYear)
						{
							b.append(", ");
							b.append(year);
						}
					}
					else if (hasYear)
					{
						b.append(year);
					}
					
					b.append(")");
							
			    	title = b.toString();
				}
			
				// A shareable uri follows the title after one space, or stands alone when the
				// title is empty.
				if (pi.isRemote())
				{
					b = new StringBuilder();
					
					if (title.length() > 0)
					{
						b.append(title);
						b.append(" ");
					}
					
					b.append(pi.uri);
					title = b.toString();
				}
				
	    		message = title;
			}
			else if (pi.uri != null && pi.uri.length() > 0)
			{
	    		// Without a title the uri is used alone, whether or not the item is remote.
	    		message = pi.uri;
			}
		}
		
		// The result is always wrapped in listening_to, even for a null item.
		message = getString(R.string.listening_to, message);
		
		return message;
	}

	/**
	 * Handles the music controls and indicators by view id. Play, pause and stop go to the service
	 * as intents. Previous and next move either the service or the local cursor, and the
	 * indicators cycle the modes with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			Intent intent;
			
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the local list to the service first, so the index refers to that
					// list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays from the list's current index, or 0 without a list.
					intent.putExtra("com.mivorio.dev794332.app991582.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev794332.app991582.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// While the service plays this list, prev and next go to the service; otherwise
				// only the local cursor moves.
				if (isPlayingCurrentPlaylist())
				{
					intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				ShuffleMode mode = getShuffleMode();
				
				// Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
				if (mode == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				RepeatMode mode = getRepeatMode();
				
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (mode)
				{
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK: 
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS: 
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
	// ----------------------------------------------------------------------------------------------------------
	// Methods to handle UI updates
	// ----------------------------------------------------------------------------------------------------------
	
	private void showRefreshAction()
	{
		// Before the menu exists there is no item, so the request is remembered in
		// progressStartPending.
		if (refreshMenuItem != null)
		{
			// The action view replaces the refresh icon with the refresh_progress layout until
			// hideRefreshAction clears it.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressStartPending = false;
		}
		else
		{
			progressStartPending = true;
		}
	}
	
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		
		// Cleared even without a menu item, so no stale spinner is replayed when the menu appears.
		progressStartPending = false;
	}
	
	private void updatePlaybackControls()
	{
		// The seek bar is looked up every call because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		
		if (seekBar == null)
			return;
		
		// Controls reflect the service only when it plays this list; otherwise everything resets
		// to the no-track state.
		boolean applies = audioService != null && isPlayingCurrentPlaylist();
		
		if (applies)
		{
			seekBar.setEnabled(true);

			if (audioService.hasCurrentTrack())
			{
				seekBar.setMax(audioService.getDuration());
				
				// The title is rewritten only when it is unknown or shows no_track, so an error or
				// a blanked title stays in place.
				if (titleView == null ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track)))
				{
					setTitleText(audioService.getNowPlayingText());
				}
				
				int pos = audioService.getCurrentPosition();
				
				// -1 from the service means there is no position yet, so the bar and the time show
				// zero.
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormat.format(pos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				
				pos = audioService.getDuration();
				
				if (pos != -1)
				{
					setTotalTimeText(TimeFormat.format(pos));
				}
				else
				{
					setTotalTimeText("0:00");
				}

				// Kick off the seek bar updater after a 1-second delay if we're playing
				
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				// With no current track only the progress resets; the maximum and the times keep
				// their earlier values.
				seekBar.setProgress(0);
			}
			
			// The listener is replaced on each call; only user drags seek, and only on this list.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress,
												  boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

			// Set the play button

			updatePlayButtons(audioService.isPlaying());			
		}
		else
		{
			// Any state that does not belong to this list resets every control to the no-track
			// state.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTitleText(getString(R.string.no_track));
			// Stops any blink left over from a paused state.
			stopTimeBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
		
	/**
	 * Asks the manager to load the saved list if it is no older than ageLimitMilliseconds.
	 * PlaylistManagerReceiver handles the answer, but only while it is registered, between onStart
	 * and onStop.
	 */
	private void loadPlaylist(long ageLimitMilliseconds)
	{
		Intent intent = new Intent("com.mivorio.dev794332.app991582.Audio549071.PlaylistManager.action.LOAD", 
                                         null,
				                         this, 
				                         Audio549071_PlaylistManager.class);
		
        intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILENAME", "Audio549071_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMilliseconds);
        
		startService(intent);
    }
	
	/**
	 * The static slot is filled before the service starts, as in expandPlaylist, so the manager
	 * saves this screen's current list.
	 */
	private void savePlaylist() 
	{
		Intent intent = new Intent("com.mivorio.dev794332.app991582.Audio549071.PlaylistManager.action.SAVE", 
								         null,
					                     this, 
					                     Audio549071_PlaylistManager.class);
		
        intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILENAME", "Audio549071_playlist.json");
        Audio549071_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
    }

	private void updatePlayButtons(boolean isPlaying)
	{
		// Pause shows only while playing this list; in all other cases play shows.
		boolean applies = (isPlaying && isPlayingCurrentPlaylist());
		
		if (playButton == null)
			playButton = findViewById(R.id.play);
		
		if (playButton != null)
		{
			if (applies)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			if (applies)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The indicator colors encode the state: primary marks an active mode and accent an inactive
	 * one.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton imgButton = findViewById(R.id.indicator_shuffle);
		
		if (imgButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					imgButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imgButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					// Shuffle on keeps the current drawable and only switches to the primary
					// color.
					imgButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imgButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imgButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView iv = findViewById(R.id.indicator_repeat);
		
		if (iv != null)
		{
			switch (mode)
			{
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				// Single-track repeat is the only mode with its own drawable.
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeHelper.getAttrColor(this, R.attr.colorPrimary));
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Shows a short toast, reusing a single instance
	
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			// One toast is reused, so quick taps replace its text instead of queueing more toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	// Updates the total track time
	
	private void setTotalTimeText(String totalTimeText)
	{
		// The view is looked up once and cached. If it is missing, the call does nothing.
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(totalTimeText);
	}

	// Updates the player current time display
	
	private void setCurrentTimeText(String currentTimeText)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(currentTimeText);
	}
	
	// Updates the track title display
	
	private void setTitleText(String title)
	{
		// statusText keeps the last title for the no-track checks and for restoring after
		// recreation.
		statusText = title;
		
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		
		if (titleView != null)
			titleView.setText(title);
	}

    /**
     * Blinking ends with the time visible, so the time is never left hidden. Without a cached time
     * view nothing is stopped.
     */
    private void stopTimeBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
	    	
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
    
    /**
     * Polls the service once a second. updatePlaybackControls starts it one second after finding
     * the service playing. It reschedules itself only while the service plays, and it stops when
     * audioService or seekBar is gone; onStop's clearing of seekBar ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getCurrentPosition();
					
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					
					// Kick off the next update in 1 second - but only if we're playing
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Empty and without a super call, so whatever the base class does for this hint is skipped
	 * here.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
}
