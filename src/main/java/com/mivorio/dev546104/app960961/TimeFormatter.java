/*
 * Turns milliseconds into a clock string, truncated to whole seconds.
 */
package com.mivorio.dev546104.app960961;

import java.util.Locale;

/**
 * Formats a position in milliseconds as the music controls show it: "m:ss", or "h:mm:ss" from an
 * hour on.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            // 3725000 ms is 3725 s and prints 1:02:05, while 59999 ms prints 0:59 because partial
            // seconds are dropped; Locale.US keeps the digits ASCII on any device.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
