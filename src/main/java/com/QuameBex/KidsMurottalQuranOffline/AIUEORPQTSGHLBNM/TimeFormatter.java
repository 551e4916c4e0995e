/*
 * Splits milliseconds into hours, minutes and seconds with integer division, and uses the shorter
 * form below one hour.
 */
package com.QuameBex.KidsMurottalQuranOffline.AIUEORPQTSGHLBNM;

import java.util.Locale;

/** Formats a playback position or duration in milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Zero, and any negative value, prints as "0:00". */
    public static String format(int millis) {
        // Truncates, so 59999 ms prints as 0:59. For example, 3725000 ms gives 3725 s, which is 1
        // h, 2 min and 5 s, printed "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
