/*
 * Runs a soundboard playback service on top of AudioService. onStartCommand maps action strings
 * onto the base class's play, pause, skip, stop, rewind and URL handling, and the getter methods
 * return those same strings. Audio focus is requested as transient with ducking, through one
 * cached AudioFocusRequest on Android O and later or through the legacy call before that.
 * focusState records the outcome, so repeat requests and abandons are skipped. A receiver
 * registered for the service's lifetime turns a noisy-output broadcast into a PAUSE command.
 */
package com.mivorio.dev794332.app991582;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    protected AudioFocusRequest focusRequest = null;
    // Pauses playback when the audio output becomes noisy
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
    {
        @Override
        public final void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY"))
            {
                // The command goes straight into onStartCommand in-process rather than being sent.
                // That branch calls pause(true) and does not read the IGNORE_PAUSE_IF_STOPPED
                // extra.
                Intent pauseIntent = new Intent("com.mivorio.dev794332.app991582.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev794332.app991582.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context, so onDestroy must unregister on that same
            // context. A failure is swallowed, and the service then runs without the receiver.
            this.getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        } catch (Exception e) {
            ;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // unregisterReceiver throws if the receiver was never registered, for example after a
            // failed registration in onCreate; the catch absorbs that.
            this.getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception e) {
            ;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. START_NOT_STICKY tells the system not
        // to recreate the service with a null intent after killing it.
        if(intent != null) {
            String action = intent.getAction();
            if("com.mivorio.dev794332.app991582.soundboard.action.PLAY".equals(action)) {
                this.play(intent);
            } else if("com.mivorio.dev794332.app991582.soundboard.action.PAUSE".equals(action)) {
                this.pause(true);
            } else if("com.mivorio.dev794332.app991582.soundboard.action.SKIP".equals(action)) {
                this.skip();
            } else if("com.mivorio.dev794332.app991582.soundboard.action.STOP".equals(action)) {
                this.stopPlayback();
            } else if("com.mivorio.dev794332.app991582.soundboard.action.REWIND".equals(action)) {
                this.rewind();
            } else if("com.mivorio.dev794332.app991582.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if("com.mivorio.dev794332.app991582.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.pauseIfPlaying();
            } else if("com.mivorio.dev794332.app991582.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.playIfPaused(intent);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Constant identifiers this subclass supplies to AudioService.
     */
    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getRequestCode() {
        return 2;
    }

    /**
     * Each action getter returns the exact string that onStartCommand matches, so any intent
     * carrying it reaches the matching method.
     */
    @Override
    public final String getPlayAction(){
        return "com.mivorio.dev794332.app991582.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction(){
        return "com.mivorio.dev794332.app991582.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction(){
        return "com.mivorio.dev794332.app991582.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction(){
        return "com.mivorio.dev794332.app991582.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction(){
        return "com.mivorio.dev794332.app991582.soundboard.action.REWIND";
    }

    @Override
    final void play(Intent intent) {
        // If a sound is already playing and the player supports seeking, it is wound back to 0
        // before the base play runs.
        if(this.playbackState == AudioService.PlaybackState.Playing && this.playerCapabilities != null && this.playerCapabilities.hasCapability(PlayerCapabilities.Capability.SEEK_TO)) {
            this.playerCapabilities.seekTo(0);
        }

        super.play(intent);
    }

    @Override
    final AudioFocusRequest buildFocusRequest(){
        // Built once and cached, so requestFocus and abandonFocus pass the same object, which
        // abandoning a request needs. setWillPauseWhenDucked(true) makes the system notify the
        // listener instead of ducking automatically.
        if(this.focusRequest == null){
            this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(this.getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this.focusChangeListener).build();
        }

        return this.focusRequest;
    }


    @Override
    protected final void onSourceChanged(String source) {
    }

    @Override
    final void requestFocus() {
        // AudioFocusRequest exists only from Android O, so older versions use the legacy duration
        // hint. In both branches focusState becomes Focused only when the listener reports
        // success.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(this.focusState != AudioService.AudioFocusState.Focused && this.focusChangeListener != null && this.focusChangeListener.requestFocus(this.buildFocusRequest())) {
                this.focusState = AudioService.AudioFocusState.Focused;
            }
        } else if(this.focusState != AudioService.AudioFocusState.Focused && this.focusChangeListener != null && this.focusChangeListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            this.focusState = AudioService.AudioFocusState.Focused;
        }

    }

    @Override
    final void abandonFocus() {
        // Mirrors requestFocus: it acts only while Focused and clears the state only on success,
        // so a failed abandon leaves Focused for a later retry.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(this.focusState == AudioService.AudioFocusState.Focused && this.focusChangeListener != null && this.focusChangeListener.abandonFocus(this.buildFocusRequest())) {
                this.focusState = AudioService.AudioFocusState.NoFocus;
            }
        } else if(this.focusState == AudioService.AudioFocusState.Focused && this.focusChangeListener != null && this.focusChangeListener.abandonFocus()) {
            this.focusState = AudioService.AudioFocusState.NoFocus;
        }

    }

    @Override
    public void onPrepared(MediaPlayer player) {
        this.setPlaybackState(AudioService.PlaybackState.Playing);
        this.updateNotification(this.getTrackTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        this.startPlayback();
    }

    /**
     * This hook and the paused, skipped, rewound and released hooks below are empty, so this
     * service adds nothing on those events.
     */
    @Override
    protected final void onProgressUpdate(String source, long position) {
    }

    @Override
    protected final void onPaused() {
    }

    @Override
    protected final void onSkipped() {
    }

    @Override
    protected final void onRewound() {
    }

    @Override
    protected final void onReleased() {
    }
}
