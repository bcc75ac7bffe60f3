/*
 * Plays one Playlist at a time in a MediaPlayer. It is driven by start intents (PLAY, PAUSE, STOP,
 * SKIP, REWIND) and by bound screens calling its methods. The state moves from Stopped through
 * Preparing to Playing or Paused and back to Stopped; each change goes out as a STATE_CHANGED
 * local broadcast, and while Playing a timer broadcasts the position every second. When PLAY names
 * a list the service doesn't hold, it remembers the request and fires the list's load
 * PendingIntent; the managers' static hooks later hand the list back on the main thread through
 * the running reference. Focus is requested when playback starts and abandoned on stop, and the
 * foreground notification is shown only while playing.
 */
package com.mivorio.dev794332.app991582;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.EnumSet;

/**
 * Plays a Playlist with MediaPlayer and tells the screens about it through local broadcasts. The
 * screens bind it for its getters and start it with the intents its action getters name.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public enum AudioFocusState { Focused, NoFocus }

    private static final String PREFIX = "com.mivorio.dev794332.app991582.";
    private static final String CHANNEL_ID = "playback";

    // The running service, for the playlist managers' static hooks.
    private static AudioService running;

    /**
     * Change it through setPlaybackState so that screens receive STATE_CHANGED; AudioFocusHelper
     * only reads it through the getters.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * AudioFocusHelper sets this to NoFocus on a permanent loss, so the next requestFocus asks the
     * system again.
     */
    AudioFocusState focusState = AudioFocusState.NoFocus;
    AudioFocusHelper focusChangeListener;
    /**
     * A new one is made with each player, and it is cleared together with the player in
     * releasePlayer.
     */
    PlayerCapabilities playerCapabilities;
    // Where the next prepared track starts, in ms; used once.
    int startPosition;
    // When on, a list handed over while stopped starts playing at its current index.
    private boolean autoPlay;
    // A pause that comes while the track is still preparing keeps it paused once prepared.
    private boolean pauseWhenPrepared;
    /**
     * One player per track: playTrack releases the old one and builds a new one instead of reusing
     * it.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    // A PLAY for a list the service doesn't hold waits here until the manager has loaded it.
    private String awaitedPlaylistId;
    private int awaitedIndex;
    private PendingIntent awaitedLoadIntent;
    /**
     * Main-looper handler for the progress tick.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            // The tick stops itself once the state is no longer Playing; pause and releasePlayer
            // also remove it.
            if (isPlaying()) {
                int position = getCurrentPosition();
                onProgressUpdate(currentItem.uri, position);
                broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
                // Reposts itself every 1000 ms, so after 3.5 s of play three position broadcasts
                // have gone out.
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Published on creation so the playlist hooks can find this instance.
        running = this;
        focusChangeListener = new AudioFocusHelper(this);
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        // Cleared only if no newer instance has taken its place.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the service just returns; START_NOT_STICKY asks the
        // system not to recreate it after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // A PAUSE intent passes false, so a track that is still preparing stays paused once it
            // is ready.
            pause(false);
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    /**
     * The notification id and the PendingIntent request code are methods rather than constants, so
     * a subclass can return its own.
     */
    int getNotificationId() {
        return 3;
    }

    int getRequestCode() {
        return 4;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    // //////////////////////////////////////////////////////
    // Hooks of the playlist managers; they run on the managers' worker threads.

    /** A loaded list that a waiting PLAY asked for is taken and its track played. */
    static void onPlaylistLoaded(Playlist loaded) {
        deliver(loaded, true);
    }

    /** The list as it was before expansion: a PLAY waiting for it loads it again, as now saved. */
    static void onPlaylistExpanded(Playlist source) {
        deliver(source, false);
    }

    /**
     * Posts to the main looper so the service's fields change on the main thread, not on the
     * manager's worker. The running instance is read when the post runs, not when it is queued. A
     * list is ignored unless its id equals the awaited id: with awaitedPlaylistId "a", a list "b"
     * does nothing.
     */
    private static void deliver(final Playlist p, final boolean loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service == null || p == null || p.id == null || !p.id.equals(service.awaitedPlaylistId)) {
                    return;
                }
                if (loaded) {
                    // Cleared first, so a second delivery of the same list doesn't replay it.
                    service.awaitedPlaylistId = null;
                    service.setPlaylist(p);
                    service.playTrack(service.awaitedIndex);
                } else {
                    // An expanded source list has been replaced, so the load is requested again
                    // and onPlaylistLoaded brings in the new version.
                    service.sendLoadIntent();
                }
            }
        });
    }

    private void sendLoadIntent() {
        try {
            // Without a load intent the request just waits; awaitedPlaylistId stays set until a
            // matching list arrives or playback stops.
            if (awaitedLoadIntent != null) {
                awaitedLoadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            broadcastError(e.toString());
        }
    }

    // //////////////////////////////////////////////////////
    // Commands

    /**
     * Plays TRACK_INDEX (else the list's current track) of the list named by PLAYLIST_ID, loading
     * that list through PLAYLIST_LOAD_INTENT when the service doesn't hold it. The track already
     * loaded resumes instead of starting again.
     */
    void play(Intent intent) {
        // Negative indexes clamp to 0, so TRACK_INDEX -3 plays index 0. Without TRACK_INDEX, the
        // held list's current index is used, or 0 when no list is held.
        int index = Math.max(0, intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0));
        String id = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        // A new or different list: the index is remembered, the list is loaded, and playback
        // begins later in deliver.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            awaitedPlaylistId = id;
            awaitedIndex = index;
            awaitedLoadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            sendLoadIntent();
        } else if (playlist != null && player != null && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            pauseWhenPrepared = false;
            if (isPaused()) {
                resume();
            }
        } else {
            playTrack(index);
        }
    }

    void playTrack(int index) {
        // An out-of-range index is ignored, and whatever is playing goes on.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Live streams get no capabilities, so seekTo and startPosition have no effect on them.
        playerCapabilities = new PlayerCapabilities(player, currentItem.type.isLiveStream()
                ? EnumSet.noneOf(PlayerCapabilities.Capability.class) : EnumSet.of(PlayerCapabilities.Capability.SEEK_TO));
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the list's folder: folder "music" with uri "a.mp3"
                // opens music/a.mp3, and with no folder the uri is the asset path itself.
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                afd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            onSourceChanged(currentItem.uri);
            // The state becomes Preparing before prepareAsync, so a pause that arrives in between
            // sets pauseWhenPrepared instead of being lost.
            setPlaybackState(PlaybackState.Preparing);
            broadcastNowPlaying();
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            player.prepareAsync();
        } catch (Exception e) {
            fail(e.toString());
        }
    }

    /** ignoreIfStopped: a track still preparing is left to start; otherwise it stays paused once prepared. */
    void pause(boolean ignoreIfStopped) {
        // Only a track that is playing is paused right away; stopForeground drops the notification
        // while paused.
        if (isPlaying()) {
            handler.removeCallbacks(progressUpdate);
            player.pause();
            stopForeground(true);
            setPlaybackState(PlaybackState.Paused);
            onPaused();
        } else if (playbackState == PlaybackState.Preparing) {
            // With ignoreIfStopped true (a focus loss), a preparing track is left to start, and an
            // earlier PAUSE request is also cleared.
            pauseWhenPrepared = !ignoreIfStopped;
        }
    }

    void pauseIfPlaying() {
        pause(true);
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    void resume() {
        // State and notification come first; startPlayback then requests focus and starts the
        // player.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    void stopPlayback() {
        // Forgets a waiting PLAY, so a list that loads later doesn't start playback.
        awaitedPlaylistId = null;
        releasePlayer();
        stopForeground(true);
        abandonFocus();
        // The broadcasts go out only when the state actually changes, so a repeated STOP sends
        // nothing.
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
            broadcastNowPlaying();
        }
        // The service asks to end on every stop; while screens are bound, the system keeps it
        // alive until they unbind.
        stopSelf();
    }

    void skip() {
        // Playlist.next decides whether a next track exists for a manual skip; when it returns
        // false, nothing happens.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
            onSkipped();
        }
    }

    void rewind() {
        if (playlist != null && playlist.previous()) {
            playTrack(playlist.getCurrentIndex());
            onRewound();
        }
    }

    /** Plays the URL in the intent's data as a list of its own. */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // The URL becomes a single remote entry, titled by the TITLE extra, in a new list that
            // replaces the one held.
            setPlaylist(new Playlist.PlaylistExpander(url, null).expand(new String[] {url},
                    new String[] {intent.getStringExtra(PREFIX + "extra.TITLE")}, new String[0], new String[] {"remote"}).build());
            playTrack(0);
        }
    }

    public void seekTo(int position) {
        // Seeks only when a prepared track is Playing or Paused and the player can seek; otherwise
        // the request is dropped. The broadcast reports the requested position, not one read back
        // from the player.
        if ((isPlaying() || isPaused()) && playerCapabilities.hasCapability(PlayerCapabilities.Capability.SEEK_TO)) {
            playerCapabilities.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    // //////////////////////////////////////////////////////
    // Player callbacks

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is used once: it is reset to 0 whether or not the seek ran.
        if (startPosition > 0 && playerCapabilities.hasCapability(PlayerCapabilities.Capability.SEEK_TO)) {
            playerCapabilities.seekTo(startPosition);
        }
        startPosition = 0;
        // A pause that came during preparation leaves the track paused at its start, without
        // requesting focus or showing a notification.
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setPlaybackState(PlaybackState.Paused);
        } else {
            resume();
        }
    }

    /** At the end of a track the list moves on as its repeat mode says, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        // Stopping first releases the player, so the ERROR broadcast follows the Stopped state
        // change.
        stopPlayback();
        broadcastError(message);
    }

    void startPlayback() {
        // The player starts even if focus was refused; focusState then stays NoFocus.
        requestFocus();
        player.start();
        // Removed before posting, so there is never more than one pending tick.
        handler.removeCallbacks(progressUpdate);
        handler.postDelayed(progressUpdate, 1000);
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressUpdate);
        // A pending pause-on-prepare belonged to the old track and is dropped with it.
        pauseWhenPrepared = false;
        if (player != null) {
            player.release();
            player = null;
            playerCapabilities = null;
            currentItem = null;
            // The hook runs only when a player actually existed.
            onReleased();
        }
    }

    // //////////////////////////////////////////////////////
    // Hooks for subclasses

    protected void onSourceChanged(String source) {
    }

    protected void onProgressUpdate(String source, long position) {
    }

    protected void onPaused() {
    }

    protected void onSkipped() {
    }

    protected void onRewound() {
    }

    protected void onReleased() {
    }

    // //////////////////////////////////////////////////////
    // Audio focus

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest buildFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusChangeListener).build();
    }

    void requestFocus() {
        // Skips the request when focus is already held; API 26 and later use an AudioFocusRequest,
        // older versions use the listener form.
        if (focusState != AudioFocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusChangeListener.requestFocus(buildFocusRequest())
                : focusChangeListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN))) {
            focusState = AudioFocusState.Focused;
        }
    }

    void abandonFocus() {
        // A new request is built for abandoning; focusState drops to NoFocus only if the system
        // grants it.
        if (focusState == AudioFocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusChangeListener.abandonFocus(buildFocusRequest()) : focusChangeListener.abandonFocus())) {
            focusState = AudioFocusState.NoFocus;
        }
    }

    // //////////////////////////////////////////////////////
    // State and broadcasts

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // This class always sends PLAYER_TYPE 0.
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcastNowPlaying() {
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, as the cache services' results do.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Puts the service in the foreground with the text; tapping the notification pauses. */
    void updateNotification(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // A fixed request code means each update reuses the same PAUSE PendingIntent aimed at this
        // class.
        PendingIntent pauseIntent = PendingIntent.getService(this, getRequestCode(),
                new Intent(getPauseAction(), null, this, getClass()), PendingIntent.FLAG_IMMUTABLE);
        startForeground(getNotificationId(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(text)
                .setContentIntent(pauseIntent).setOngoing(true).build());
    }

    // //////////////////////////////////////////////////////
    // Getters for the screens

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        // autoPlay starts a list only when the state is Stopped; otherwise the list is just
        // swapped.
        if (autoPlay && p != null && isStopped()) {
            playTrack(p.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        // playTrack sets both together, and releasePlayer clears both.
        return player != null && currentItem != null;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    /** A track that plays from a URL rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public PlaybackState getState() {
        return playbackState;
    }

    /** ms, or -1 while no track is prepared. */
    public int getCurrentPosition() {
        // Only Playing or Paused reads the player; Preparing and Stopped give -1.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    String getTrackTitle() {
        // Falls back to the uri when the title is null or empty; callers check hasCurrentTrack
        // first.
        String title = currentItem.title;
        return title != null && !title.isEmpty() ? title : currentItem.uri;
    }

    public String getNowPlayingText() {
        return hasCurrentTrack() ? getTrackTitle() : "";
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list, the defaults are OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
