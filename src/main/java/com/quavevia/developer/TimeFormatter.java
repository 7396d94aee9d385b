/*
 * Turns a millisecond count into a clock-style string, splitting whole seconds into hours, minutes
 * and seconds.
 */
package com.quavevia.developer;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. A negative time shows
 * as 0:00.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    public static String format(int millis)
    {
        // Partial seconds are dropped: 3,725,999 ms gives 3725 s, that is 1 h, 2 min, 5 s and
        // "1:02:05".
        long totalSeconds = Math.max(0, millis) / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds / 60L) % 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0)
        {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
