/*
 * Turns milliseconds into minutes and zero-padded seconds.
 */
package com.mivorio.dev794332.app991582;

import java.util.Locale;

/** Formats playback times in milliseconds as "m:ss". */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int millis) {
        // Integer division drops partial seconds. For example 125999 gives 125 s and "2:05".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
