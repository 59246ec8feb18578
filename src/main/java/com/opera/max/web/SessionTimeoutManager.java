/*
 * Tracks per-app sessions that each expire 15 minutes after their last start, measured by uptime.
 * Start times are kept in a sparse array, and only the earliest-started session has a delayed
 * handler message queued for it. When that message fires, the app is removed, the listener is
 * told, and the next earliest session is scheduled. The manager listens to ForegroundAppMonitor
 * only while at least one session exists, and it passes foreground app changes straight to the
 * SessionListener.
 */
package com.opera.max.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;

import com.opera.max.util.Preconditions;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SessionTimeoutManager implements ForegroundAppMonitor.ChangeListener {

    public interface SessionListener {
        void onAppIdsChanged(Set<Integer> oldAppIds, Set<Integer> newAppIds);
        void onAppExpired(int appId);
    }

    /**
     * Equal to 900000 ms.
     */
    private static final long SESSION_TIMEOUT = TimeUnit.MINUTES.toMillis(15);
    private static final int MESSAGE_APP_IDS_EXPIRED = 0;
    /**
     * Sentinel for "no app" in scheduling; app ids are compared against it, so it must not collide
     * with a real id.
     */
    private static final int NO_APP_ID = -3;

    private final Context context;
    private final Looper looper;
    /**
     * App id mapped to the uptimeMillis value of its latest start.
     */
    private final SparseArray<Long> sessionStarts = new SparseArray<>();
    private final SessionListener callback;
    private final Handler handler;

    private boolean started = false;
    /**
     * App id of the queued expiry message. It is valid only while hasPendingExpiry is true.
     */
    private int scheduledAppId;

    public SessionTimeoutManager(Context context,
                                 SessionListener callback,
                                 Looper looper) {
        this.context = context;
        this.looper = looper;
        this.callback = callback;
        // Handles only the expiry message on the given looper. Each message carries its app id in
        // arg1.
        this.handler = new Handler(looper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Preconditions.checkArgument(msg.what == MESSAGE_APP_IDS_EXPIRED);
                if (msg.what == MESSAGE_APP_IDS_EXPIRED) {
                    onSessionExpired(msg.arg1);
                    return true;
                }
                return false;
            }
        });
    }

    private void cancelExpiry() {
        handler.removeMessages(MESSAGE_APP_IDS_EXPIRED);
    }

    /**
     * Falls back to NO_APP_ID when no expiry message is queued, so a stale scheduledAppId is never
     * reported.
     */
    private int getExpiringAppId() {
        return hasPendingExpiry() ? scheduledAppId : NO_APP_ID;
    }

    private boolean hasPendingExpiry() {
        return handler.hasMessages(MESSAGE_APP_IDS_EXPIRED);
    }

    /**
     * Registers with the foreground monitor on the session looper. It is called only when no
     * expiry is pending, which is when no session existed.
     */
    private void onFirstSessionStarted(int appId) {
        ForegroundAppMonitor monitor = ForegroundAppMonitor.getInstance(context);
        Preconditions.checkArgument(!started);
        if (!started) {
            monitor.addListener(this, looper, false);
            started = true;
        }
    }

    /**
     * Called when the last session is gone, so foreground changes stop arriving until a new
     * session starts.
     */
    private void stopListening() {
        ForegroundAppMonitor monitor = ForegroundAppMonitor.getInstance(context);
        Preconditions.checkArgument(started);
        if (started) {
            monitor.removeListener(this);
            started = false;
        }
    }

    /**
     * While this message is being delivered it is no longer queued, so getExpiringAppId is
     * normally NO_APP_ID and a live session expires. The session is kept only if another thread
     * restarted this same app and queued a new expiry before the lock was taken. Next-expiry
     * scheduling runs either way, and the listener is called outside the lock.
     */
    private void onSessionExpired(int appId) {
        boolean expired = false;
        synchronized (this) {
            if (sessionStarts.get(appId) != null && getExpiringAppId() != appId) {
                expired = true;
                sessionStarts.delete(appId);
            }
            scheduleNextExpiry();
        }
        if (expired) {
            callback.onAppExpired(appId);
        }
    }

    /**
     * Picks the session with the smallest start time. For example, with A started at 0 and B at 5
     * minutes, restarting A at 10 minutes reschedules B with a delay of 15 - (10 - 5) = 10
     * minutes. A session already past its timeout gets a delay of 0, and an empty map stops
     * listening.
     */
    private void scheduleNextExpiry() {
        cancelExpiry();

        int nextAppId = NO_APP_ID;
        long nextStartTime = Long.MAX_VALUE;
        for (int i = 0; i < sessionStarts.size(); i++) {
            Long startTime = sessionStarts.valueAt(i);
            if (nextAppId == NO_APP_ID || startTime < nextStartTime) {
                nextAppId = sessionStarts.keyAt(i);
                nextStartTime = startTime;
            }
        }

        if (nextAppId != NO_APP_ID) {
            long expiryTime = SESSION_TIMEOUT - (SystemClock.uptimeMillis() - nextStartTime);
            if (expiryTime < 0)
                expiryTime = 0;
            scheduleExpiry(nextAppId, expiryTime);
        } else {
            stopListening();
        }
    }

    /**
     * Records the app before cancelling and queueing, so that getExpiringAppId matches the message
     * that is pending.
     */
    private void scheduleExpiry(int appId, long delayMs) {
        scheduledAppId = appId;
        cancelExpiry();
        handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_APP_IDS_EXPIRED, appId, 0), delayMs);
    }

    @Override
    public void onChanged(Set oldSelectedAppIds, Set newSelectedAppIds) {
        callback.onAppIdsChanged(oldSelectedAppIds, newSelectedAppIds);
    }

    /**
     * Returns null rather than an empty set when no session exists.
     */
    public synchronized Set<Integer> getActiveAppIds() {
        if (sessionStarts.size() == 0)
            return null;

        Set<Integer> activeAppIds = new HashSet<>();
        for (int i = 0; i < sessionStarts.size(); i++) {
            activeAppIds.add(sessionStarts.keyAt(i));
        }

        return activeAppIds;
    }

    public void startSession(int appId) {
        startSessionNow(appId);
    }

    /**
     * Restarting an app overwrites its start time. A fresh manager schedules the full timeout and
     * begins listening. Restarting the app whose expiry is pending reschedules, because another
     * session may now be the earliest. Other apps join without rescheduling, since their start is
     * later.
     */
    public synchronized void startSessionNow(int appId) {
        sessionStarts.put(appId, SystemClock.uptimeMillis());
        if (!hasPendingExpiry()) {
            scheduleExpiry(appId, SESSION_TIMEOUT);
            onFirstSessionStarted(appId);
        } else if (appId == getExpiringAppId()) {
            scheduleNextExpiry();
        }
    }

    /**
     * Removing the app whose expiry is pending reschedules for the next earliest session, or stops
     * listening when none remain.
     */
    public synchronized void stopSession(int appId) {
        if (sessionStarts.get(appId) != null) { // stop only if active
            sessionStarts.delete(appId);
            if (getExpiringAppId() == appId) { // first expires
                scheduleNextExpiry();
            }
        }
    }

}
