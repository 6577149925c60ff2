/*
 * Turns playback times into clock strings, and byte counts into locale-aware short sizes or
 * ProgressBar values; every method is static and keeps no state.
 */
package com.zalvolor.refaatmohmdmp3;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Formats playback times and download sizes for the screen.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String formatMillis(int millis) {
        // Integer division drops the fraction, so 59999 ms shows as 0:59.
        return formatSeconds(millis / 1000);
    }

    /**
     * m:ss, or h:mm:ss from an hour on.
     */
    public static String formatSeconds(int seconds) {
        // Example: 3725 s gives hours 1, minutes 62 % 60 = 2 and secs 5, so 1:02:05; 125 s has no
        // hours and gives 2:05.
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format("%d:%02d", minutes, secs);
    }

    /**
     * format must hold two string placeholders, filled with the progress size and then the total
     * size.
     */
    public static String formatProgress(Context context, long progressBytes, long totalBytes, String format) {
        return String.format(format,
                Formatter.formatShortFileSize(context, progressBytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String formatSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * A ProgressBar takes an int, so byte counts are given in KiB: progress and total then keep
     * their ratio for any file size.
     */
    public static int toProgressValue(long bytes) {
        // Division truncates: 2098152 bytes becomes 2048, and anything under 1024 bytes becomes 0.
        return (int) (bytes / 1024);
    }
}
