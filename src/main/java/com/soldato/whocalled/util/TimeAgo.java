/*
 * Turns the gap between now and a time in milliseconds into English words, checking the bands from
 * the shortest up.
 */
package com.soldato.whocalled.util;

/**
 * How long ago a time in milliseconds was, in words: "just now", "5 minutes ago", "yesterday".
 */
public class TimeAgo {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    public static String getTimeAgo(long time) {
        // A time in the future gives a negative gap and so "just now".
        long diff = System.currentTimeMillis() - time;
        if (diff < MINUTE) {
            return "just now";
        } else if (diff < 2 * MINUTE) {
            return "a minute ago";
        } else if (diff < HOUR) {
            // Integer division rounds down: 150,000 ms is 2.5 minutes and reads "2 minutes ago".
            return diff / MINUTE + " minutes ago";
        } else if (diff < 2 * HOUR) {
            return "an hour ago";
        } else if (diff < DAY) {
            return diff / HOUR + " hours ago";
        } else if (diff < 2 * DAY) {
            return "yesterday";
        }
        // From two days up the count stays in days, with no weeks or months: 49 hours reads "2
        // days ago".
        return diff / DAY + " days ago";
    }
}
