/*
 * Runs a music-player screen that shows a track list in a RecyclerView and drives playback through
 * a bound AudioService by sending it action intents. A list that can be expanded is loaded,
 * expanded and saved by Audio549069_PlaylistManager in the background, and the screen takes the
 * result from a local broadcast. Any other list is built at once from resource arrays. onStart
 * binds the player service and registers three local receivers, and onStop undoes both, so service
 * state and broadcasts reach the screen only between those two calls. Shuffle and repeat modes are
 * kept in shared preferences and copied into the screen's list and the service's list. Each row's
 * context menu offers track info, ringtone, notification and alarm sounds behind permission
 * checks, sharing, and cache actions.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the adapter's listener for
 * row clicks and row context menus. Most methods read the shared fields declared near the end of
 * the class, above all playlist, audioService and the cached views.
 */
public class Audio549069 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {

    @Override
    protected boolean isParentReachable() {
        // Delegates to the resolver that all instances share, passing this activity and the fixed
        // key "material".
        return reachability.canReach(this, "material");
    }

    private static boolean enabled = true;

    /**
     * Static, so every instance of the screen uses one resolver.
     */
    private static MivorioActivity.ParentResolver reachability = new MivorioActivity.ParentResolver();

    /**
     * -1 marks "not yet resolved". onCreate fills it once per instance. The share actions use it
     * to build the fallback "listening to" text from the app name.
     */
    int appNameId = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio549069_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The order inside matters. The controls stub is inflated before the buttons are looked up,
     * and saved state is read before the playlist is chosen, because trackInfoShowing and
     * haveSavedState pick the max age passed to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio549069_activity_title);

        // The play, pause, prev, next, shuffle and repeat buttons live in a stub layout. If the
        // stub is missing, every later lookup returns null and is skipped.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout, so later lookups such
            // as R.id.music_controls in onToolbarSwatchReady find it under that id.
            controlsStub.setInflatedId(View.NO_ID);
            // A null inflate result hides the stub and leaves the screen without controls.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields so updatePlayButtons can switch their
        // visibility later without searching again. They are looked up only when still null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. It is used here, and in playTrack and the
        // receivers, without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is resolved once per instance.
        if (appNameId == -1) {
            appNameId = AppUtil.getAppNameId(this);
        }

        // Set only when the saved bundle holds a track whose info was being fetched when the
        // screen was torn down.
        boolean haveSavedState = false;

        // Reads back exactly the keys that onSaveInstanceState writes. A missing string key gives
        // null, and a missing int or boolean gives 0 or false.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfo != null) {
                haveSavedState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last title is shown at once, before the service reconnects, so the bar does not
            // flash empty after a rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreated screen doesn't start the intent's track again.
        Intent intent = getIntent();
        // autoPlayTrack stays -1 when the extra is absent. updateAdapter or onServiceConnected
        // uses it up once the list and the service are both ready.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only the intent's track index starts playback here. The fallback that plays track 0
        // stays off unless something else sets it.
        pendingAutoPlay = false;

        // If the manager is idle, this screen decides how to get its list. If a load or expand is
        // already running, the list arrives later through PlaylistManagerReceiver.
        if (!Audio549069_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio549069_track_types,
                    R.array.Audio549069_track_files);
            // An expandable list is read asynchronously from the saved JSON file. The refresh menu
            // action is enabled so the user can expand it again.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Restoring after recreation passes a max age of 0. A fresh start passes
                // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
                if (trackInfoShowing || haveSavedState) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            } else {
                // A list that cannot be expanded is built right away from the four parallel
                // resource arrays: files, titles, descriptions and types. The adapter gets it in
                // the same pass.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio549069/playlist_991582_794332_549069";
                builder = builder.addTracks(this,
                        R.array.Audio549069_track_files,
                        R.array.Audio549069_track_titles,
                        R.array.Audio549069_track_descriptions,
                        R.array.Audio549069_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The id is the activity's class name, the same id that expandPlaylist gives its
                // builder.
                builder.id = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        } else {
            // During recreation the flags come from the bundle instead, so they are computed here
            // only on a first start while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio549069_track_types,
                        R.array.Audio549069_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expand is already running, the refresh spinner shows. When the menu does not
            // exist yet, this only sets startProgressWhenReady.
            if (Audio549069_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume buttons control the music stream in this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyTheme to take its colors from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Sets activeColor and inactiveColor and paints the controls with them. Transport buttons and
     * time texts get the active color. The shuffle and repeat indicators get the inactive color,
     * which updateShuffleIcon and updateRepeatIcon later override by mode.
     */
    private void applyTheme(int primaryColor) {

        // -1 is the sentinel for "use the theme". Because -1 is also the int value of opaque
        // white, 0xFFFFFFFF, a white primary color takes the theme path too.
        if (primaryColor != -1) {
            activeColor = primaryColor;
        } else {
            int theme = ThemeHelper.getResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute is absent, resource id 0, activeColor keeps its field
            // default.
            if (theme != 0) {
                activeColor = ThemeHelper.getForegroundColor(ThemeHelper.wrap(this, theme));
            }
        }

        // The inactive color starts equal to the active one. It only differs when the toolbar
        // theme supplies a secondary color.
        inactiveColor = activeColor;
        int theme = ThemeHelper.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeHelper.getSecondaryColor(ThemeHelper.wrap(this, theme), activeColor);
        }

        ImageView btn = findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        btn = findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
        txt = findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
        btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators are reset to the inactive color here. Callers that know the current
        // modes must reapply them afterwards, as onToolbarSwatchReady does.
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        txt = findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(activeColor);
        }
    }

    /**
     * The last status-bar color applied to the controls background.
     */
    private int swatchColor;

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int primaryColor) {

        if (statusBarColor != -1) {
            swatchColor = statusBarColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        // applyTheme resets the shuffle and repeat icons to inactive, so the icons are recolored
        // from the saved modes right after. Reversing these two calls would lose the active
        // highlight.
        applyTheme(primaryColor);
        playlistChangedUpdateIcons();
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // //////////////////////////////////////////////////////
    // Activity lifecycle

    @Override
    protected void onStart() {
        // Binding and receiver registration here pair with the teardown in onStop.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // bindingRequested covers the gap between bindService and onServiceConnected. Without it,
        // a second onStart in that gap would bind twice.
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("com.mivorio.dev794332.app991582.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app991582.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop nulls the
        // fields, so each start and stop cycle registers each receiver exactly once.
        if (audioReceiver == null) {
            // We bind only while our activity is running.
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app991582.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app991582.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app991582.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app991582.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app991582.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app991582.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app991582.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // These are the manager's load, not-loaded, save, expand and error broadcasts, handled by
        // PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app991582.Audio549069.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app991582.Audio549069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app991582.Audio549069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app991582.Audio549069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app991582.Audio549069.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a fresh start audioService is still null, so this shows the idle "no track" state
        // until onServiceConnected calls refreshControls again.
        refreshControls();
    }

    @Override
    protected void onRestart() {
        // On returning to the screen, an expandable list is brought up to date from the manager's
        // last status.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio549069_PlaylistManager.getStatus(this);
            // EXPANDED starts a new expand, and SAVED reloads the file with a one-day max age. Any
            // other status does nothing here.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position, playback state and current track index go to the activity's
        // preferences, which updateAdapter reads back for scrolling.
        savePlaybackState();

        // Cleared on each pause. It is set to true in onRetainCustomNonConfigurationInstance,
        // which runs after onPause, so it holds only from that call until the next pause.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // If we were delaying our ad load, do it now.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is written to file only when the manager is neither saving nor expanding, so
        // two writers do not run at the same time.
        if (playlistExpandable && !Audio549069_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // cancel(true) stops the loop in doInBackground at its next isCancelled check and keeps
        // onPostExecute from refreshing the adapter.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending or a service that went away is unbound too, so onStart binds again.
        if (serviceBound || bindingRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so that the next refresh looks them up again. titleView is also tested in
        // refreshControls to decide whether to rewrite the title.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Stops any running track-info fetch and drops the pending item and the service reference,
        // so late callbacks find nothing to update.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the instance is being kept across a configuration change. onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The track-info fields are saved so the info
     * dialog can be shown again with the same text after rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        // The key "LastBad7Html" stores lastBadUri, the last live-stream uri whose metadata fetch
        // failed.
        savedInstanceState.putString("LastBad7Html", lastBadUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is taken from the live dialog view only while the info dialog shows.
        // Otherwise the key is left out and onCreate falls back to 0.
        if (trackInfoShowing) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // //////////////////////////////////////////////////////
    // Change playlist

    private void expandPlaylist() {
        // Asks the manager service to rebuild the list from the resource arrays. The builder adds
        // no tracks and only carries folder, source, modes and id into the manager's shared
        // current-playlist slot. The expanded list comes back as a PLAYLIST_EXPANDED broadcast and
        // is saved afterwards, because SAVE_AFTER_EXPANDING is true.
        Intent intent = new Intent("com.mivorio.dev794332.app991582.Audio549069.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio549069_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio549069/playlist_991582_794332_549069";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio549069_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio549069_track_files);
        intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio549069_track_titles);
        intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio549069_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio549069_track_types);
        intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILENAME", "Audio549069_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    // //////////////////////////////////////////////////////
    // Playlist handling

    private void updateAdapter() {
        // Connects the current playlist to the RecyclerView and may start auto-play. Any caller
        // may reach it before the view exists, so a null view returns early.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio549069);
            // The adapter is created once. Later lists replace its data through setPlaylist, which
            // keeps the same adapter instance.
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the top row saved by savePlaybackState. If nothing was saved, the list scrolls
        // to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a list and a bound service. If either is missing, autoPlayTrack
        // stays set for onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean doIt = false;
            int track = 0;
            if (autoPlayTrack >= 0) {
                boolean isActive = playlist.matches(audioService.getPlaylist());
                // For example, with autoPlayTrack 3: a stopped service plays track 3. A service
                // paused on another list plays track 3. A service paused on this same list, or one
                // still playing, does not. In every case the index is used up.
                if (audioService.isStopped()) {
                    // not playing, so doit
                    doIt = true;
                } else if (audioService.isPaused()) {
                    // we are paused, so play only if the service is using a different playlist
                    doIt = !isActive;
                }
                // we used this
                track = autoPlayTrack;
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                // The pending flag uses the same rules but plays track 0, since track keeps its
                // initial value.
                boolean isActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    doIt = true;
                } else if (audioService.isPaused()) {
                    doIt = !isActive;
                }
            }
            // Auto-play goes through playTrack, so the service gets this list and a start position
            // of 0.
            if (doIt) {
                playTrack(track);
            }
            pendingAutoPlay = false;
        }
    }

    // //////////////////////////////////////////////////////
    // Handle adapter item clicks

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Reads the service's position into the seek bar and time text, then runs again one second
     * later while the service keeps playing. The chain stops once playback stops or pauses, or
     * when onStop clears seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position. The time text then shows "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // Only a playing service posts the next tick. A paused track therefore keeps
                    // its last position on screen.
                    if (audioService.isPlaying()) {
                        // Update the progress bar every second
                        seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Makes trackIndex the list's current track, then asks the service to play it. The local index
     * changes even when nothing is played, for example when the service is not bound yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The adapter item is the check that trackIndex exists. A null item, or no service, means
        // no play request is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // The track starts from the beginning, and the service's own auto-play is turned off
            // because the explicit play intent does the starting.
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app991582.extra.TRACK_INDEX", trackIndex);
            // The index goes as an intent extra, and the service runs the action in its own start
            // handling.
            startService(intent);

            // Clear the cached title view so it is looked up again on the next update.
            titleView = null;

            // If not yet bound, the service is bound with the same play intent; onServiceConnected
            // then refreshes the controls.
            if (!serviceBound) {
                bindingRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }

    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. It is separate from
     * getPreferences, which stores the scroll and playback state.
     */
    private SharedPreferences getPrefs(int mode) {
        return this.getSharedPreferences("com.mivorio.dev794332.app991582.AudioActivity",
                mode);
    }

    /**
     * Applies the repeat mode to the service, to the local list and to the icon, and stores it.
     * commit() writes synchronously, so getRepeatMode sees the new value at once. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getPrefs(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the shuffle mode to the local list and to the service's list, updates the icon and
     * stores the mode. Switching to SEQUENTIAL only changes the mode field and does not restore
     * the original order here.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder against the local list is
                // false, or when there is no local list.
                boolean needShuffle = playlist != null ? !p.hasSameOrder(playlist) : true;
                if (needShuffle) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getPrefs(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The saved preference comes first, with OFF as the default. Enum.valueOf throws
     * IllegalArgumentException on an unknown name and never returns null. So the list and service
     * fallbacks below run only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs(Context.MODE_PRIVATE);
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default. An unknown stored name throws
     * rather than falling back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs(Context.MODE_PRIVATE);
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(s);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    // Save:
    // listIndex (int) = index of top visible item in list view
    // playerState (String) = state name of the playlist
    // currentTrack (int) = track index of current track
    private void savePlaybackState() {
        // If the list is empty or no row is fully visible, the position is NO_POSITION, and row 0
        // is stored instead.
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

                    // Playback state and current track are stored only when a list exists.
                    // Otherwise the old values stay in the preferences.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // //////////////////////////////////////////////////////
    // Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Which actions the bar shows depends on shareInMenu and needRefreshAction. Both are fixed
        // before the menu is built.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            final int shareIconResId = R.drawable.ic_share_black_24dp;
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareIconResId > 0 && shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(shareIconResId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so startRefreshProgress and stopRefreshProgress can swap its action
        // view. If the spinner was asked for before the menu existed, startProgressWhenReady
        // starts it now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater already used here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat sub-items always match the
     * stored modes, including changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the repeat and shuffle menus
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int resId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(resId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS have their own items. Every other value checks "off".
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(resId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cases that leave handled false fall through to the base class. That includes the shuffle
     * items and the repeat items when there is no list.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.share: {
                String item_descr = "";
                // With a bound service that has a track, the share text is "listening to" plus the
                // now-playing text. The text is skipped if it is empty or equals the "no track"
                // label. For remote items the uri is appended after a space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
                        item_descr = getString(R.string.listening_to, s);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (item_descr.length() > 0) {
                            item_descr += " ";
                        }
                        item_descr += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    item_descr = describeItem(currentItem);
                }
                if (item_descr.length() == 0) {
                    item_descr = getString(R.string.listening_to, AppUtil.getAppName(this, appNameId));
                }

                // Send the play or stream URL
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, item_descr);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Stop is sent as an intent, so the service stops even when nothing in this screen is
            // playing.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The list position is saved first, then the list is rebuilt from resources. The
            // spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    // //////////////////////////////////////////////////////
    // Context menu

    private boolean isCurrentPlaylistActive() {
        // True only when a service is bound, a local list exists and the two lists match. Many
        // controls and the service receiver act only in that case.
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each entry's group id encodes the action, 1 to 4 and 6, and its item id is the adapter
     * position. onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem selectedItem = playlist.getItem(adapterPosition);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony, since a device with phone type NONE cannot use a
            // ringtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position that onCreateItemContextMenu stored. NO_POSITION (-1) is
        // passed to the base class.
        int adapterPosition = item.getItemId();
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        AudioItem selectedItem = null;

        // Groups 1 to 3 set the ringtone, notification and alarm sound. Each group number is also
        // used as the permission request code, which onRequestPermissionsResult and
        // requestSetRingtone map back to a RingtoneManager type.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // On API 23 and up, writing system settings must be allowed first. Otherwise
                    // the user is sent to the settings screen, and onActivityResult continues with
                    // the saved request.
                    if (canWriteSettings()) {
                        requestSetRingtone(1, adapterPosition);
                    } else {
                        requestWriteSettings(1, adapterPosition);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(2, adapterPosition);
                    } else {
                        requestWriteSettings(2, adapterPosition);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(3, adapterPosition);
                    } else {
                        requestWriteSettings(3, adapterPosition);
                    }
                }
                break;
            // Shares a description of the chosen row rather than the playing track.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(adapterPosition);
                        if (selectedItem != null) {
                            String item_descr = describeItem(selectedItem);
                            if (item_descr.length() == 0) {
                                item_descr = getString(R.string.listening_to, AppUtil.getAppName(this, appNameId));
                            }

                            // Send the play or stream URL
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, item_descr);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and opens the progress dialog. onPrepareDialog for dialog 3 then
            // starts the metadata fetch.
            case 6:
                if (playlist != null) {
                    selectedItem = playlist.getItem(adapterPosition);
                    if (selectedItem != null) {
                        gettingTrackInfo = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the item and plays it when done. Only downloadable items that are not live
            // streams qualify.
            case 11: {
                final Playlist p = playlist;
                if (p == null) {
                    break;
                }
                AudioItem ai = p.getItem(adapterPosition);
                if (ai == null || !ai.isDownloadable() || ai.type.isLiveStream()) {
                    break;
                }
                // Every PendingIntent gets its own request code from IdGenerator. PendingIntents
                // that differ only in extras would otherwise match an existing one instead of
                // carrying these extras.
                final int requestCode = IdGenerator.next();
                String title = ai.title;
                Intent startIntent = new Intent("com.mivorio.dev794332.app991582.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class);
                startIntent.putExtra("com.mivorio.dev794332.app991582.extra.TRACK_INDEX", adapterPosition);
                startIntent.putExtra("com.mivorio.dev794332.app991582.extra.PLAYER_TYPE", 0);
                if (p != null) {
                    startIntent.putExtra("com.mivorio.dev794332.app991582.extra.PLAYLIST_ID", p.id);
                }
                startIntent.putExtra("com.mivorio.dev794332.app991582.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio549069_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    startIntent.putExtra("com.mivorio.dev794332.app991582.extra.TITLE", title);
                }
                // A nested PendingIntent lets the receiving side reload this screen's saved list
                // file before playing from it.
                Intent loadIntent = Audio549069_PlaylistManager.createLoadIntent(this, "Audio549069_playlist.json");
                startIntent.putExtra("com.mivorio.dev794332.app991582.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this,
                                IdGenerator.next(),
                                loadIntent,
                                0));
                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                if (autoPlayIntent != null) {
                    // A bound cache service is called directly. Otherwise the download is
                    // requested by intent with AUTOPLAY true and the PendingIntent as an extra.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(ai.uri, false, true, autoPlayIntent);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev794332.app991582.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev794332.app991582.extra.FROM_URI", ai.uri);
                        intent.putExtra("com.mivorio.dev794332.app991582.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev794332.app991582.extra.AUTOPLAY_INTENT", autoPlayIntent);
                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Queues a download without auto-play, with the same item checks as group 11.
            case 12: {
                Playlist p = playlist;
                if (p == null) {
                    break;
                }
                AudioItem ai = p.getItem(adapterPosition);
                if (ai == null || !ai.isDownloadable() || ai.type.isLiveStream()) {
                    break;
                }
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(ai.uri);
                } else {
                    Intent intent = new Intent("com.mivorio.dev794332.app991582.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev794332.app991582.extra.FROM_URI", ai.uri);
                    intent.putExtra("com.mivorio.dev794332.app991582.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            // Cancelling needs the bound cache service. Without it nothing happens.
            case 13: {
                Playlist p = playlist;
                AudioCacheService cacheService = audioCacheService;
                if (p == null || cacheService == null) {
                    break;
                }
                AudioItem ai = p.getItem(adapterPosition);
                if (ai == null) {
                    break;
                }
                cacheService.cancelDownload(ai.uri);
                break;
            }
            case 14:
                playTrack(adapterPosition);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(adapterPosition);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop, groups 16 and 17, act only when this row is the current track of the
            // list the service is playing.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(adapterPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(adapterPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Rewinds the row to zero. For the track now playing in the active list this seeks the
            // player and clears the cached progress. For any other row only the cached progress is
            // cleared, and only with a bound cache service. The rows are redrawn only if something
            // was reset.
            case 18: {
                boolean positionReset = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(adapterPosition)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(adapterPosition), 0);
                        }
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(adapterPosition), 0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    selectedItem = playlist.getItem(adapterPosition);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev794332.app991582.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev794332.app991582.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above returns true, even when its guard skipped the action.
        return true;
    }

    /**
     * The ringtone request waiting on a permission dialog, the system settings screen or the
     * permission result. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stores the request, then makes sure external storage can be written. If not, it asks for
     * permission and returns, and onRequestPermissionsResult finishes the job. If permission is
     * already granted, it sets the sound at once and clears the pending request.
     */
    private void requestSetRingtone(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        // The rationale dialog shows only when the platform reports that the user declined before.
        // Otherwise the system prompt opens directly.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the saved pendingRequestCode, 1 to
                                        // 3, so the result handler can tell which sound to set.
                                        ActivityCompat.requestPermissions(Audio549069.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                    }
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        // Codes outside 1 to 3 set nothing but still clear the pending request.
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by which. Dismissing with back goes to
     * the cancel listener, and all paths except OK clear the pending request.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 match those passed by requestSetRingtone. An empty grantResults, as when the
     * request is interrupted, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is granted, set the ringtone.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                // If request is granted, set the ringtone.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                // If request is granted, set the ringtone.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                // Let super handle the results of any other requests
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Runs after every result, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Offers to open the system "modify system settings" screen for this package. It is opened
     * with request code 50, which onActivityResult checks.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev794332.app991582"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Below API 23 the permission is granted at install time, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Receives the fetched metadata and shows it. Its work is posted to the handler, so it runs on
     * the main thread whichever thread made the call. The progress dialog 3 is replaced by the
     * info dialog 2.
     */
    void onTrackInfoLoaded(final AudioItem item,
                                   final StreamInfo result) {
        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A file's null result or the empty() marker yields only the item title, with
                    // no stream statistics.
                    if (result != null && result != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        StringBuilder sb = new StringBuilder();
                        // A non-empty song title is added below the item title after two line
                        // separators. For example, item "Radio" with song "Tune" gives "Radio", a
                        // blank line, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            sb.append(item.title);
                            sb.append(sep);
                            sb.append(sep);
                            sb.append(result.getSongTitle());
                            trackInfoTitle = sb.toString();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        sb = new StringBuilder();
                        // A status of 0 reads as offline, and any other value as online. The
                        // listener counts and bitrate follow, one per line.
                        if (result.status != 0) {
                            sb.append(getString(R.string.metadata_status_online));
                        } else {
                            sb.append(getString(R.string.metadata_status_offline));
                        }
                        sb.append(sep);
                        sb.append(getString(R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners));
                        sb.append(sep);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(sep);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(sep);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadUri. A null uri counts as not new.
     */
    private boolean isNewUri(String metadataUri) {
        if (metadataUri != null) {
            if (!metadataUri.equals(lastBadUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the indeterminate "getting track info"
     * progress. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // The info view is inflated here and kept in trackInfoView, where onPrepareDialog
                // fills it and onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // Both OK and cancel clear trackInfoShowing, so the next save no
                                // longer reopens the dialog after rotation.
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
            }
            break;

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch. If no task exists, the
                        // dialog is not removed here.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 gets its texts from the trackInfo fields. Each of artist, album, year, stream
        // info and description shows its heading, divider and text only when its value is
        // non-empty.
        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView title = trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }
                TextView artist = null;
                View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(R.id.artist_line);
                artist = trackInfoView.findViewById(R.id.artist_text);
                // An empty or null value hides the whole section, as onTrackInfoLoaded does for
                // artist, album and year.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.VISIBLE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.GONE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                TextView album = null;
                View album_heading = trackInfoView.findViewById(R.id.album_heading);
                View album_line = trackInfoView.findViewById(R.id.album_line);
                album = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.VISIBLE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.GONE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                TextView year = null;
                View year_heading = trackInfoView.findViewById(R.id.year_heading);
                View year_line = trackInfoView.findViewById(R.id.year_line);
                year = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.VISIBLE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.GONE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                TextView shoutcast = null;
                View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.GONE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                TextView description = null;
                View description_heading = trackInfoView.findViewById(R.id.description_heading);
                View description_line = trackInfoView.findViewById(R.id.description_line);
                description = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the view is laid out.
                        final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Showing dialog 3 starts the metadata fetch for gettingTrackInfo. If the item is
            // null, the dialog is removed on the next message loop pass.
            AudioItem item = gettingTrackInfo;
            if (item != null) {
                // Live streams are fetched only when their uri differs from lastBadUri. Otherwise
                // the dialog goes straight to the result as empty().
                if (item.type.isLiveStream()) {
                    if (isNewUri(item.uri)) {
                        gettingTrackInfo = item;
                        MetadataTaskCallback listener = new MetadataTaskCallback() {
                            @Override
                            public void onComplete(StreamInfo result, String title) {
                                // A non-null result is shown. A null result records the uri as
                                // failed, clears the task, and posts a toast runnable built with
                                // this activity.
                                if (result != null) {
                                    onTrackInfoLoaded(item, result);
                                    return;
                                }
                                lastBadUri = item.uri;
                                metadataTask = null;
                                gettingTrackInfo = null;
                                handler.post(new Audio549069ToastRunnable(Audio549069.this));
                            }
                        };
                        Downloader downloader = new Downloader(listener);
                        metadataTask = downloader;
                        downloader.execute(item.uri);
                    } else {
                        onTrackInfoLoaded(item, StreamInfo.empty());
                    }
                } else {
                    // Other items are read by an asset task or an HTTP task. Both report through a
                    // track-info callback built with this activity and the item.
                    gettingTrackInfo = item;
                    DialogCallback listener = new Audio549069TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        metadataTask = task;
                        try {
                            String uri = item.uri;
                            // Assets are resolved relative to the playlist folder, e.g. folder
                            // "music" with uri "a.mp3" opens "music/a.mp3". An empty folder uses
                            // the uri as is. A list still loading after a restore has this
                            // screen's folder.
                            String folder = playlist != null ? playlist.folder : "Audio549069/playlist_991582_794332_549069";
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor. The catch then shows the dialog with
                            // the item title only.
                            AssetFileDescriptor aFd = getAssets().openFd(uri);
                            task.execute(aFd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onTrackInfoLoaded(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        HttpMetadataTask task = new HttpMetadataTask(listener);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // 50 is the request code used by requestWriteSettings. If writing is now allowed, the
        // saved request resumes, which may still ask for storage permission. If not, the request
        // is dropped.
        if (requestCode == 50) {
            // See if we can write settings now.
            if (canWriteSettings()) {
                // If we are waiting for settings permission, continue operation.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as no telephony. A missing TelephonyManager is treated as
        // having telephony.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Checks storage, the list, the index and the item type, then passes the item, the list folder
     * and the sound type to SetRingtoneService. The service answers on the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        // Requires WRITE_EXTERNAL_STORAGE

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = null;
            // An invalid index leaves item null, which shows the "could not get selected item"
            // toast.
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                // Live streams cannot be used as a sound, and without telephony only the ringtone
                // type is refused.
                if (item.type.isLiveStream()) {
                    String err = getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType));
                    Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // This phone has no telephony, so the Ringtone is not available.
                    String err = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev794332.app991582.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev794332.app991582.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev794332.app991582.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            String label = getRingtoneLabel(ringtoneType);
            String err = getString(R.string.unable_to_set_no_external_storage, label);
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the display name for a RingtoneManager type. The callers here pass only RINGTONE,
     * NOTIFICATION or ALARM. Any other value throws IllegalArgumentException.
     */
    private String getRingtoneLabel(int ringtoneType) {
        String label = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return label;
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

    /**
     * Applies the manager's results. For a loaded or expanded list it swaps in the new list,
     * reapplies the stored modes, and hands the list to the service if the service was using the
     * old one. A list that is not loaded triggers an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app991582.Audio549069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, since it compares the service's list with
                // the old local list. A service with no list counts as active.
                boolean isActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // The stored modes override whatever modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio549069_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateLoadedPlaylist(playlist);
                    updateAdapter();
                    playlistChangedUpdateIcons();
                    savePlaylistFile();
                    // The service takes the new list only if it was on the old one or had none. A
                    // service playing some other list is left alone.
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();
                    // If the service is paused on this list, the time starts blinking again.
                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app991582.Audio549069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev794332.app991582.Audio549069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isActive = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio549069_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateLoadedPlaylist(playlist);
                    updateAdapter();
                    playlistChangedUpdateIcons();
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager held no list, so the spinner does not stay on.
                stopRefreshProgress();
            } else if ("com.mivorio.dev794332.app991582.Audio549069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev794332.app991582.Audio549069.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status string names no
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes anything, by stopping
                    // the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING: {
                        }
                        break;
                        case ERROR_LOADING: {
                        }
                        break;
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                        }
                        break;
                        default: {
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for one item, wrapped in the listening_to string. For example, title
     * "Song" with artist "Band" and no album or year gives "Song (Band)". A remote item then gets
     * its uri after a space.
     */
    private String describeItem(final AudioItem item) {
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                description = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present fields are joined with ", " in the order album, artist, year, inside one
                // pair of parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // Without a title the uri alone is used. With neither, the wrapped description is
                // empty.
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the local list to the service and plays its current index, or 0 with no
            // list. A current index of -1 is passed through unchanged.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev794332.app991582.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev794332.app991582.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service only when it is playing this list. Otherwise they
            // just move the local current index and redraw the rows without starting playback.
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK,
            // ALL_TRACKS, then back to OFF. Each step shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private CacheCallbacks cacheCallbacks;

    // Connect to Audio Player Service

    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected and false on disconnect. bindingRequested
     * turns true when bindService is called and false only in onStop.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder carries a reference to the service, and get() gives the instance.
            // audioService stays set after a disconnect until onDestroy.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshControls();

            // A service already paused on this list makes the time text blink as soon as the
            // screen connects.
            if (audioService != null && isCurrentPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no list, or an empty one, gets this screen's list. A service
                // whose list matches this one supplies its own object instead. From then on both
                // share one list, with the same current index and shuffle order.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(p)) {
                    playlist = p;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // A track index from the intent wins over the pending flag. Both are cleared once
                // used, so auto-play happens at most once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Icons are refreshed after any list swap above, since getShuffleMode and
            // getRepeatMode may fall back to the list's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheConnected;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect, entries from the "audio_cache.dat" file are merged in and the service
            // switches to this screen's own cache file. The merge comes first, so its entries land
            // before the switch.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheConnected = true;
            audioCacheService.mergeFile("audio_cache.dat");
            audioCacheService.switchToFile("Audio549069_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            cacheCallbacks = null;
        }
    };
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only while playing and while the service is on this list.
        // Otherwise the play button shows.
        boolean showPause = isPlaying && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        // SHUFFLE only recolors the current drawable with the active color. Other modes also reset
        // the drawable to the plain shuffle icon.
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK uses the repeat-one drawable. ALL_TRACKS keeps the plain repeat
                // drawable in the active color, so only the color tells it apart from OFF.
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeHelper.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
     */
    private Toast toast;
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }
    /**
     * These setters look their view up only while the cached field is null. A missing view makes
     * them do nothing.
     */
    private void setTotalTime(String str) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }
    private void setCurrentTime(String str) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }
    private void setTrackTitle(String str) {
        // statusText is updated even if the view is missing. It is saved across recreation, and
        // refreshControls and the receivers compare it with the "no track" label.
        statusText = str;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(str);
        }
    }
    // Toggles the current time view to make it blink while paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips visibility. Nothing changes while currentTimeView is still null,
            // which can happen before the first setCurrentTime lookup.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private void resetTimeBlink() {
        // Blinking stops and the time is made visible, but only once currentTimeView has been
        // looked up.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Mirrors the service's broadcasts into the controls. Every action is ignored unless the
     * service is playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Ignore broadcasts not initiated on our current playlist.
            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev794332.app991582.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app991582.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException if the state extra names no
                // PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state) {
                    // On stop the bar returns to 0:00 and the play button. The title is cleared
                    // unless it already shows "no track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the upcoming title and the pause button before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            s = audioService.getNowPlayingText();
                            setTrackTitle(s);
                        }
                        updatePlayButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing re-reads duration and position through refreshControls, which also
                    // starts the one-second progress ticks.
                    case Playing: {
                        refreshControls();
                        updatePlayButtons(true);
                        resetTimeBlink();
                    }
                    break;
                    // Paused shows the play button and blinks the time instead of resetting it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                }
                // Rows are redrawn on every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev794332.app991582.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only when seekBar is already cached, for example by
                // refreshControls.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev794332.app991582.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.mivorio.dev794332.app991582.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" label. While the service is stopped, any other
                // text clears the title unless it already reads "no track".
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else {
                    // Clear the title while stopped, unless it already shows "no track"
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        s = "";
                    }
                }
                setTrackTitle(s);
            } else if ("com.mivorio.dev794332.app991582.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev794332.app991582.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title.
                String error_message = intent.getStringExtra("com.mivorio.dev794332.app991582.extra.ERROR_MESSAGE");
                if (error_message != null) {
                    setTrackTitle(error_message);
                }
            }
        }

    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }
    /**
     * Read from the display in onCreate.
     */
    private int displayRotation = -1;
    private String statusText;
    /**
     * The trackInfo fields hold the text for the info dialog. onTrackInfoLoaded and
     * onSaveInstanceState write them, and onPrepareDialog reads them.
     */
    boolean trackInfoShowing;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose metadata is being fetched. It is saved across recreation, and its presence
     * makes onCreate load the list with max age 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running metadata fetch, kept so it can be cancelled from the progress dialog or in
     * onDestroy.
     */
    MetadataTask metadataTask;
    /**
     * The last live-stream uri whose metadata fetch returned null. isNewUri skips fetching that
     * uri again and shows an empty result instead. volatile because the fetch callback writes it.
     */
    volatile String lastBadUri;
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 means no track was requested for auto-play.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;

    private boolean retainingInstance;

    // Play/refresh/stop indicator
    private boolean startProgressWhenReady;
    /**
     * needRefreshAction decides whether the refresh action stays in the menu. It is saved across
     * recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set only while the menu has a refresh action. startRefreshProgress and stopRefreshProgress
     * use it.
     */
    private MenuItem refreshItem;
    /**
     * True when the track list is loaded from or expanded into a saved file by the manager, rather
     * than built at once.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * Fallback colors, used when the toolbar theme attribute is missing.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private LocalBroadcastManager localBroadcast;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Options
    private boolean ringtoneEnabled = true;
    /**
     * These switches decide which context-menu entries are added and whether their handlers act.
     * All of them are true here.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    private PlayerMode playerMode = PlayerMode.STREAM;

    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread building the activity, the main thread. Callbacks post
     * UI work through it.
     */
    private final Handler handler = new Handler();

    // Keeps the current track and state of the service's playlist in the newly loaded one
    private void updateLoadedPlaylist(Playlist p) {
        // Merges the service's current track into a newly loaded list p and then gives p to the
        // service. Nothing happens without a bound service and a non-null p.
        if (audioService != null && p != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds a list that is not our own list object, its current track
                // is carried over into p. If the service's list doesn't even match p, the early
                // return leaves the service on its own list and skips setPlaylist below.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(p)) {
                        return;
                    }
                    // The service's own index is trusted only if its item equals the item the
                    // service reports as current. Otherwise that item is searched in p, first as
                    // an item and then by uri. For example, if the current track is at index 2 in
                    // the service's list and at 5 in p, the index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = p.indexOf(currentItem);
                            if (index == -1) {
                                index = p.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, where the track is not found in p, leaves p's current index
                    // unchanged.
                    if (p.isValidIndex(index)) {
                        p.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has any list, including our own
                // list.
                p.playbackState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.startPosition = 0;
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty. Otherwise it
        // checks for the file at the path the service gives.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void startRefreshProgress() {
        // Without a menu item yet, the request is held in startProgressWhenReady until
        // onCreateOptionsMenu runs.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu built later shows no spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    private void refreshControls() {
        // seekBar is looked up again on every call, after onStop cleared it. Without a seek bar in
        // the layout, nothing is refreshed.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With the service on this list, the bar is enabled and set from the service.
            // Otherwise every control is reset to the idle "no track" state.
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no title view is cached yet or the shown
                    // text is empty or "no track". A title set by a broadcast is kept.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    // -1 from the service means no position or duration is known, and the bar
                    // shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTime(TimeFormat.format(dur));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Update the progress bar every second
                        seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh. Dragging sends a seek only while the
                // service is on this list, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // The inactive branch also redraws the rows, so their playing marks are cleared.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeIfNotForced) {
        // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which makes the
        // receiver expand instead. The max age goes unchanged as the MAX_AGE_MILLISECS extra.
        Intent intent = new Intent("com.mivorio.dev794332.app991582.Audio549069.PlaylistManager.action.LOAD",
                null,
                this,
                Audio549069_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILENAME", "Audio549069_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeIfNotForced);
        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev794332.app991582.Audio549069.PlaylistManager.action.SAVE",
                null,
                this,
                Audio549069_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app991582.PlaylistManager.extra.FILENAME", "Audio549069_playlist.json");
        // The list is placed in the manager's shared current-playlist slot before the SAVE intent
        // starts. It is the same slot that expandPlaylist fills and the receivers read.
        Audio549069_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Refreshes both indicators from the stored modes, after applyTheme or a list change.
     */
    private void playlistChangedUpdateIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    // Brings the cache states of the playlist items in line with the stored files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the playlist, both services and
         * cacheFileExists through it.
         */
        Audio549069 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The list is read once at the start, but the loops below read activity.playlist
            // again, so a list swapped during the run is the one they walk.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean mediaAvailable = NetworkState.isMediaAvailable();
                boolean canDownload = NetworkState.isAvailable();
                // With the player bound, both download state and play state are reconciled.
                // Without it, only finished and downloaded entries are checked against the files.
                if (activity.audioService != null) {
                    boolean active = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, an empty item stands in as current, so
                    // no row of this list counts as current.
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A finished entry whose file is gone, or whose media is
                                // unavailable, is marked unfinished. A DOWNLOADED entry becomes
                                // finished if its file exists, and NONE if not.
                                if (cacheItem.finished) {
                                    if (!(mediaAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFinished(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mediaAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFinished(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With a network, a QUEUED download is queued again, but only for
                                // downloadable items that are not live streams.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!active || !isCurrent)) {
                                    // A non-current row still marked PLAYING or STREAMING is set
                                    // to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused. A stopped service leaves the row's
                            // state alone and does not count as a change.
                            if (active && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A finished entry with its file present is skipped. Any entry
                                // with its own cache record that is neither finished nor
                                // DOWNLOADED is skipped too.
                                if (cacheItem.finished) {
                                    if (mediaAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFinished(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mediaAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFinished(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the raw AsyncTask passes results as Object. onPostExecute casts it
            // back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
