/*
 * Turns a millisecond time into m:ss, adding an hours field only from one hour on. Locale.US keeps
 * the digits ASCII whatever the device language is.
 */
package com.obtano.bts;

import java.util.Locale;

/**
 * Playback times for display: 75000 ms gives "1:15", 3725000 ms gives "1:02:05". Negative
 * times show as "0:00".
 */
final class TimeFormat {
    private TimeFormat() {
    }

    static String format(int ms) {
        // Clamps negative times to 0, then drops the milliseconds by integer division, so 1999 ms
        // shows as "0:01".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        // Taken modulo 60 so that 3725 s gives 1 hour and 2 minutes, not 62 minutes.
        int minutes = seconds / 60 % 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
