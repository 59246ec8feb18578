package com.opera.max.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;

/**
 * Keeps data from the server fresh: while started it runs an update when one is due (none yet,
 * or the last success is a day old), again after a failure with a growing delay, and whenever
 * asked. The time of the last success is kept in the preferences named by the tag.
 * <p>
 * Subclasses start and cancel their fetch under one of the hook names below, and report its end
 * to onUpdateFinished (or one of its other names).
 */
public abstract class UpdateScheduler {
    private static final long REFRESH_PERIOD = 24L * 60L * 60L * 1000L;
    private static final long FIRST_RETRY_DELAY = 60L * 1000L;
    private static final long MAX_RETRY_DELAY = 6L * 60L * 60L * 1000L;
    private static final String KEY_LAST_SUCCESS = "scheduler.last_success";

    private final SharedPreferences prefs;
    private final Runnable timer = this::runDue;
    private boolean started;
    private boolean running;
    private long retryDelay = FIRST_RETRY_DELAY;

    protected UpdateScheduler(String tag) {
        prefs = BoostApplication.getAppContext().getSharedPreferences(tag, Context.MODE_PRIVATE);
    }

    public boolean start() {
        if (started) {
            return false;
        }
        started = true;
        refreshIfNeeded();
        return true;
    }

    public boolean stop() {
        if (!started) {
            return false;
        }
        started = false;
        MainThread.getInstance().getHandler().removeCallbacks(timer);
        if (running) {
            running = false;
            cancelUpdate();
        }
        return true;
    }

    public void resume() {
        start();
    }

    public void pause() {
        stop();
    }

    /** Updates now, unless an update is running or the scheduler is stopped. */
    public void requestUpdate() {
        MainThread.getInstance().getHandler().removeCallbacks(timer);
        if (started && !running) {
            running = true;
            startUpdate();
        }
    }

    public void reload() {
        requestUpdate();
    }

    public void refreshNow() {
        requestUpdate();
    }

    public void requestRefresh() {
        requestUpdate();
    }

    /** Forgets the last success and updates now. */
    public void reset() {
        prefs.edit().remove(KEY_LAST_SUCCESS).apply();
        requestUpdate();
    }

    public void refresh() {
        refreshIfNeeded();
    }

    /** Updates when one is due, else waits until it is. */
    public void refreshIfNeeded() {
        long due = prefs.getLong(KEY_LAST_SUCCESS, 0L) + REFRESH_PERIOD - Clock.now();
        if (due <= 0) {
            requestUpdate();
        } else {
            schedule(due);
        }
    }

    private void runDue() {
        requestUpdate();
    }

    private void schedule(long delay) {
        if (started) {
            MainThread.getInstance().getHandler().removeCallbacks(timer);
            MainThread.getInstance().getHandler().postDelayed(timer, delay);
        }
    }

    /**
     * The end of an update: a success at the given time (0: now), or an error, after which it
     * is tried again later. True while started, when the caller is to use the result.
     */
    protected boolean onUpdateFinished(Exception error, long timestamp) {
        running = false;
        if (!started) {
            return false;
        }
        if (error != null) {
            schedule(retryDelay);
            retryDelay = Math.min(MAX_RETRY_DELAY, retryDelay * 2);
        } else {
            retryDelay = FIRST_RETRY_DELAY;
            prefs.edit().putLong(KEY_LAST_SUCCESS, timestamp > 0 ? timestamp : Clock.now()).apply();
            schedule(REFRESH_PERIOD);
        }
        return true;
    }

    protected boolean shouldApply(Exception error, long timestamp) {
        return onUpdateFinished(error, timestamp);
    }

    protected boolean isChanged(Exception error, long timestamp) {
        return onUpdateFinished(error, timestamp);
    }

    protected boolean onFetchFinished(Exception error, long timestamp) {
        return onUpdateFinished(error, timestamp);
    }

    protected void startUpdate() {
        startFetch();
        startRefresh();
    }

    protected void cancelUpdate() {
        cancelFetch();
        cancelRefresh();
    }

    protected void startFetch() {
    }

    protected void startRefresh() {
    }

    protected void cancelFetch() {
    }

    protected void cancelRefresh() {
    }
}
