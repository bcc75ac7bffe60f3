/*
 * Wraps the AudioManager focus calls for AudioService and pauses or resumes it as focus changes.
 * Each request or abandon method returns true only when the system answers
 * AUDIOFOCUS_REQUEST_GRANTED, and AudioService updates its focusState from that answer. On a
 * permanent loss, onAudioFocusChange writes focusState itself, so the next play asks for focus
 * again.
 */
package com.mivorio.dev794332.app991582;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the AudioManager for audio focus on behalf of an AudioService, in the API 26 form (with an
 * AudioFocusRequest) and the older one, and pauses or resumes the service as focus comes and goes.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;
    // Set when a short loss paused the service, so regaining focus resumes it.
    private boolean resumeOnGain;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * API 26 form: the listener travels inside the request that AudioService builds.
     */
    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean requestFocus(int focusGain) {
        // Older form: this object is registered as the listener, and abandonFocus() releases focus
        // by the same object.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusGain) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // On gain, only a pause caused by a short loss is undone; a pause the user made leaves
        // resumeOnGain false.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (resumeOnGain && service.isPaused()) {
                service.resume();
            }
            resumeOnGain = false;
        } else {
            // A lasting loss gives the focus up; a short one (ducking included) pauses until it returns.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                service.focusState = AudioService.AudioFocusState.NoFocus;
            }
            // Must be computed before pauseIfPlaying changes the state to Paused. A transient loss
            // while Playing gives true; a permanent loss always gives false.
            resumeOnGain = focusChange != AudioManager.AUDIOFOCUS_LOSS && service.isPlaying();
            service.pauseIfPlaying();
        }
    }
}
