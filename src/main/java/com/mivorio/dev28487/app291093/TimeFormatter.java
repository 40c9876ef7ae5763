/*
 * Turns a count of seconds into a clock string. For example, 3725 gives 1 h, 2 min and 5 s, so
 * "1:02:05", while 65 gives "1:05".
 */
package com.mivorio.dev28487.app291093;

import java.util.Locale;

/** Formats a playback position in seconds as m:ss, or h:mm:ss past an hour. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int position) {
        int hours = position / 3600;
        int minutes = position / 60 % 60;
        int seconds = position % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
