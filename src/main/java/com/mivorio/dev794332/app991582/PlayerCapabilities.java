/*
 * Pairs a MediaPlayer with the set of actions it supports. Callers check hasCapability(SEEK_TO)
 * first, since seekTo forwards to the player without looking at the set.
 */
package com.mivorio.dev794332.app991582;

import android.media.MediaPlayer;

import java.util.EnumSet;

/**
 * What the player of the current track can do (a live stream can't seek), and those actions.
 */
public class PlayerCapabilities {
    public enum Capability { SEEK_TO }

    private final MediaPlayer player;
    private final EnumSet<Capability> capabilities;

    PlayerCapabilities(MediaPlayer player, EnumSet<Capability> capabilities) {
        this.player = player;
        this.capabilities = capabilities;
    }

    boolean hasCapability(Capability capability) {
        return capabilities.contains(capability);
    }

    void seekTo(int position) {
        // The position is in milliseconds, as MediaPlayer.seekTo takes it.
        player.seekTo(position);
    }
}
