package com.soldato.whocalled.util;

import android.os.SystemClock;

import java.util.Locale;

/**
 * Counts a call's time from when it starts.
 */
public class Stopwatch {
    private long startTime;
    private boolean running;

    public void start() {
        if (!running) {
            startTime = SystemClock.elapsedRealtime();
            running = true;
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The time since the start as "mm:ss", or "h:mm:ss" from the first hour on.
     */
    public String getStringTime() {
        long seconds = running ? (SystemClock.elapsedRealtime() - startTime) / 1000 : 0;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
