package com.opera.max.util;

import android.os.SystemClock;

/**
 * Measures the time between start() and stop() (a session), and the sum of all the sessions.
 */
public class SessionTimer {
    private long sessionStart = -1;
    private long sessionDuration;
    private long totalDuration;

    public void start() {
        if (sessionStart < 0) {
            sessionStart = SystemClock.elapsedRealtime();
            sessionDuration = 0;
        }
    }

    public void stop() {
        if (sessionStart >= 0) {
            sessionDuration = SystemClock.elapsedRealtime() - sessionStart;
            totalDuration += sessionDuration;
            sessionStart = -1;
        }
    }

    /** The running session so far, else the last one. */
    public long getSessionDuration() {
        return sessionStart >= 0 ? SystemClock.elapsedRealtime() - sessionStart : sessionDuration;
    }

    /** All the sessions, the running one included. */
    public long getTotalDuration() {
        return totalDuration + (sessionStart >= 0 ? SystemClock.elapsedRealtime() - sessionStart : 0);
    }
}
