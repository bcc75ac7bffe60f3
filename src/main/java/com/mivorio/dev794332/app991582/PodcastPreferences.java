/*
 * Holds static reads of playback settings from the default shared preferences.
 */
package com.mivorio.dev794332.app991582;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings, in the app's default preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerMode getPlayerMode(Context context) {
        // A missing key defaults to STREAM. A stored string that names no PlayerMode constant
        // makes valueOf throw IllegalArgumentException.
        return PlayerMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_mode", PlayerMode.STREAM.name()));
    }
}
