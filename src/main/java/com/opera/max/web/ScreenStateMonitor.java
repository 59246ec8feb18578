/*
 * Tracks whether the keyguard is locked, using screen on, screen off and user-present broadcasts
 * that are received only between start and stop. Each broadcast rereads the lock state and, when
 * it differs from the cached value, fires every registered state callback through the timer
 * registry. waitForUnlock builds on this: it waits up to 45 seconds for the cached state to turn
 * unlocked and then reports the outcome to an UnlockListener.
 */
package com.opera.max.web;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.opera.max.BoostApplication;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.LooperTask;
import com.opera.max.util.TimerRegistry;

import app.ui.BitUtils;

public class ScreenStateMonitor {
    private final KeyguardManager keyguardManager;
    private final TimerRegistry listeners;
    /**
     * Cached lock state. It stays false until start reads it and is forced back to false by stop,
     * so isLocked reports unlocked while stopped.
     */
    private boolean locked;
    private BroadcastReceiver screenReceiver;
    private boolean started;
    private static ScreenStateMonitor instance;

    public static interface UnlockListener {
        public abstract void onUnlocked();

        public abstract void onLocked();
    }

    public static interface StateCallback {
        public abstract void onStateChanged();
    }

    private static class CallbackTask extends ListenerTask {
        CallbackTask(StateCallback callback) {
            super(callback);
        }

        @Override
        protected void runTask() {
            StateCallback callback = (StateCallback)getListener();
            callback.onStateChanged();
        }
    }

    private class UnlockWaiter implements StateCallback {
        private final UnlockListener callback;
        // Reports the still locked state if no unlock arrives in time
        private final LooperTask timeout = new LooperTask() {
            @Override
            protected void runTask() {
                // Unregisters before reporting, so a later state change cannot also call the
                // listener through onStateChanged.
                removeCallback(UnlockWaiter.this);

                if (isLocked())
                    callback.onLocked();
                else
                    callback.onUnlocked();
            }
        };

        UnlockWaiter(UnlockListener callback) {
            this.callback = callback;

            // When already unlocked, the timeout is posted instead of scheduled, so the listener
            // hears onUnlocked from the posted task rather than from inside this constructor. When
            // locked, the waiter listens for changes and gives up after 45000 ms, then reports
            // whatever state is cached at that moment.
            if (isLocked()) {
                addCallback(this);
                timeout.schedule(45000L);
            } else {
                timeout.post();
            }
        }

        @Override
        public void onStateChanged() {
            // Reports only a transition to unlocked; unregistering and cancelling the timeout
            // first keeps the timeout from reporting a second time.
            if (!isLocked()) {
                removeCallback(this);
                timeout.cancel();
                callback.onUnlocked();
            }
        }
    }

    private ScreenStateMonitor() {
        listeners = new TimerRegistry();
        keyguardManager = (KeyguardManager)getContext().getSystemService(Context.KEYGUARD_SERVICE);
    }

    private void startWait(UnlockListener callback) {
        new UnlockWaiter(callback);
    }

    private static Context getContext() {
        return BoostApplication.getAppContext();
    }

    public static synchronized ScreenStateMonitor getInstance() {
        if (instance == null)
            instance = new ScreenStateMonitor();
        return instance;
    }

    private boolean isKeyguardLocked() {
        return !com.opera.max.ui.dashboard.UiUtils.isDeviceUnlocked(keyguardManager);
    }

    private void notifyListeners() {
        listeners.fireAll();
    }

    private void registerScreenReceiver() {
        // Registers only once; the null check makes repeated calls do nothing, and
        // unregisterScreenReceiver clears the field so a later start can register again.
        if (screenReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            screenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    updateLockState();
                }
            };
            BitUtils.registerReceiver(getContext(), screenReceiver, filter);
        }
    }

    public static void waitForUnlock(UnlockListener callback) {
        getInstance().startWait(callback);
    }

    private void unregisterScreenReceiver() {
        if (screenReceiver != null) {
            getContext().unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
    }

    /**
     * Notifies only on a change, so repeated screen broadcasts that leave the lock state the same
     * fire nothing.
     */
    private void updateLockState() {
        boolean locked = isKeyguardLocked();
        if (this.locked != locked) {
            this.locked = locked;
            notifyListeners();
        }
    }

    /**
     * Each call adds a new task, so a callback added twice is fired twice; removeCallback looks
     * tasks up by this same callback object.
     */
    public void addCallback(StateCallback callback) {
        listeners.add(new CallbackTask(callback));
    }

    public boolean isLocked() {
        return locked;
    }

    public void removeCallback(StateCallback callback) {
        listeners.removeByOwner(callback);
    }

    /**
     * Repeated calls do nothing. The first call reads the current state, and since locked starts
     * false, listeners fire here only if the device is already locked.
     */
    public void start() {
        if (!started) {
            started = true;
            registerScreenReceiver();
            updateLockState();
        }
    }

    /**
     * Clears locked without notifying callbacks. Waiters registered while locked therefore keep
     * waiting until their timeout runs, and it then reports unlocked.
     */
    public void stop() {
        if (started) {
            started = false;
            locked = false;
            unregisterScreenReceiver();
        }
    }
}
