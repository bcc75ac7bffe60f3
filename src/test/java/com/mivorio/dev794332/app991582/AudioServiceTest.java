package com.mivorio.dev794332.app991582;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;


import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev794332.app991582.";
    private static final String A = "http://127.0.0.1/a.mp3", B = "http://127.0.0.1/b.mp3";
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<Intent> errors = new ArrayList<>();
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every track lasts 5 s and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.hasExtra(P + "extra.STATE")) {
                    states.add(intent.getStringExtra(P + "extra.STATE"));
                } else {
                    errors.add(intent);
                }
            }
        }, filter);
        playlist = twoTracks("test");
        start(AudioService.class);
    }

    private static Playlist twoTracks(String id) {
        return new Playlist.PlaylistExpander(id, null).expand(new String[] {A, B}, new String[] {"A", "B"},
                new String[0], new String[] {"remote", "remote"}).build();
    }

    /** Binds and creates the service as a screen does, and hands it the list. */
    private void start(Class<? extends AudioService> serviceClass) {
        controller = Robolectric.buildService(serviceClass, new Intent(P + "audio.action.START")).create().bind();
        service = (AudioService) ((ServiceBinder) service(controller).onBind(null)).serviceReference.get();
        service.setPlaylist(playlist);
    }

    private static AudioService service(ServiceController<? extends AudioService> c) {
        return c.get();
    }

    private void send(String action, int track) {
        Intent intent = new Intent(action, null, context, service.getClass());
        if (track >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", track);
        }
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String title() {
        return service.getCurrentItem() != null ? service.getCurrentItem().title : null;
    }

    @Test
    public void playPauseResumeStop() {
        send(service.getPlayAction(), 1);
        assertEquals("[Preparing, Playing]", states.toString());
        assertEquals("B", title());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(AudioService.AudioFocusState.Focused, service.focusState);
        idle(2000);
        assertTrue(service.getCurrentPosition() >= 2000);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= 2000);
        send(service.getStopAction(), -1);
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states.toString());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioService.AudioFocusState.NoFocus, service.focusState);
    }

    @Test
    public void nextPreviousAndSeek() {
        send(service.getPlayAction(), 0);
        send(service.getSkipAction(), -1);
        assertEquals("B", title());
        send(service.getRewindAction(), -1);
        assertEquals("A", title());
        assertTrue(service.isPlaying());
        service.seekTo(3000);
        idle(0);
        assertTrue(service.getCurrentPosition() >= 3000);
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        send(service.getPlayAction(), 1);
        idle(5100);
        assertTrue(service.isStopped());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        idle(5100);
        assertEquals("B", title());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        idle(5000);
        assertEquals("A", title());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackThatFailsToPrepareBroadcastsError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(B), new IOException("no such track"));
        send(service.getPlayAction(), 1);
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("no such track"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playForAListNotHeldLoadsItFirst() {
        Intent load = new Intent(P + "Audio549069.PlaylistManager.action.LOAD", null, context, AudioService.class);
        Intent play = new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "other")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
        AudioService.onPlaylistLoaded(twoTracks("other"));
        idle(0);
        assertEquals("other", service.getPlaylist().id);
        assertEquals("B", title());
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardActionsAndNoisyOutput() {
        start(SoundboardService.class);
        String sb = P + "soundboard.action.";
        send(sb + "PLAY", 0);
        assertTrue(service.isPlaying());
        idle(2000);
        send(sb + "PLAY", 0);
        assertTrue(service.getCurrentPosition() < 1000);
        send(sb + "PAUSE", -1);
        assertTrue(service.isPaused());
        send(sb + "PLAY_IF_PAUSED", 0);
        assertTrue(service.isPlaying());
        send(sb + "PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        send(sb + "SKIP", -1);
        assertEquals("B", title());
        send(sb + "REWIND", -1);
        assertEquals("A", title());
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertTrue(service.isPaused());
        send(sb + "STOP", -1);
        assertTrue(service.isStopped());
    }
}
