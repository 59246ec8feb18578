/*
 * Tracks whether the screen is interactive and how long it has been on in total. A broadcast
 * receiver listens for screen-on and screen-off intents. Each time one arrives it reads the real
 * state from PowerManager, updates the running screen-on total and fires every registered
 * ScreenStateListener. start() registers the receiver and seeds the state; stop() closes the open
 * interval and unregisters. The single instance is created lazily.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.SystemClock;

import com.opera.max.BoostApplication;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.TimerRegistry;

import app.ui.BitUtils;
import com.opera.max.web.UrlUtils;

public class ScreenStateMonitor2 {

    public interface ScreenStateListener {
        void onScreenStateChanged();
    }

    private static class ScreenStateNotifier extends ListenerTask {

        ScreenStateNotifier(ScreenStateListener listener) {
            super(listener);
        }

        @Override
        protected void runTask() {
            ((ScreenStateListener)getListener()).onScreenStateChanged();
        }

    }

    /**
     * Uses isScreenInteractive rather than the intent's action to decide the new state, and fires
     * the listeners on both actions even when the state did not change.
     */
    private final BroadcastReceiver screenReceiver;
    private final TimerRegistry listeners;
    private final PowerManager powerManager;

    private boolean started;
    private boolean screenOn;
    /**
     * Elapsed-realtime timestamp of the last off-to-on transition; it is meaningful only while
     * screenOn is true.
     */
    private long screenOnSince;
    /**
     * Sum of closed screen-on intervals in milliseconds since this instance was created.
     */
    private long screenOnAccumulated;
    private static ScreenStateMonitor2 instance;

    public synchronized static ScreenStateMonitor2 getInstance() {
        if (instance == null)
            instance = new ScreenStateMonitor2();
        return instance;
    }

    private ScreenStateMonitor2() {
        super();
        this.screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (UrlUtils.isSame(Intent.ACTION_SCREEN_ON, action)
                        || UrlUtils.isSame(Intent.ACTION_SCREEN_OFF, action)) {
                    updateScreenState(isScreenInteractive());
                    listeners.fireAll();
                }
            }
        };
        this.listeners = new TimerRegistry();
        this.powerManager = (PowerManager)BoostApplication.getAppContext()
                .getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Elapsed realtime keeps counting through deep sleep, so intervals stay correct across device
     * sleep.
     */
    private static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Acts only on transitions, so repeated reports of the same state neither restart the interval
     * nor add to the total.
     */
    private void updateScreenState(boolean screenOn) {
        if (this.screenOn != screenOn) {
            this.screenOn = screenOn;
            if (screenOn) {
                // Start counting screen-on.
                screenOnSince = elapsedRealtime();
            } else {
                // Accumulate screen-on time.
                screenOnAccumulated += elapsedRealtime() - screenOnSince;
            }
        }
    }

    public void addListener(ScreenStateListener listener) {
        listeners.add(new ScreenStateNotifier(listener));
    }

    /**
     * Adds the open interval when the screen is on. For example, on at 1000 and off at 4000 leaves
     * 3000 accumulated; on again at 10000 and queried at 12000 gives 5000.
     */
    long getScreenOnTime() {
        long result = screenOnAccumulated;
        if (screenOn) {
            result += elapsedRealtime() - screenOnSince;
        }
        return result;
    }

    public boolean isScreenInteractive() {
        return powerManager.isInteractive();
    }

    public void removeListener(ScreenStateListener listener) {
        listeners.removeByOwner(listener);
    }

    /**
     * Seeds the state right after registering, because the receiver reports only later changes.
     */
    public void start() {
        if (!started) {
            started = true;
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            BitUtils.registerReceiver(BoostApplication.getAppContext(),
                    screenReceiver, screenFilter);
            updateScreenState(isScreenInteractive());
        }
    }

    /**
     * Marks the screen off before unregistering, which closes any open interval so that the total
     * includes it.
     */
    public void stop() {
        if (started) {
            started = false;
            updateScreenState(false);
            BoostApplication.getAppContext().unregisterReceiver(screenReceiver);
        }
    }
}
