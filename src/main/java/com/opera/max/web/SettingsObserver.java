/*
 * Relays AppManager change notices to the thread that made the observer. update posts one task to
 * a Handler, and the task calls onChanged only while started. start and stop each act only when
 * the state changes, and stop also drops posts that have not run yet.
 */
package com.opera.max.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Observable;
import java.util.Observer;

/**
 * Told, on the thread that made it, when AppManager's apps or their settings change, between
 * start() and stop(). Subclasses override the one callback that they need.
 */
public abstract class SettingsObserver extends AppManager.ManagerBinding implements Observer {
    /**
     * Bound to the creating thread's looper, or to the main looper when that thread has none.
     */
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private boolean started;
    private final Runnable notifyTask = new Runnable() {
        @Override
        public void run() {
            // A post that was already queued before stop runs as a no-op.
            if (started) onChanged(mManager);
        }
    };

    public SettingsObserver(Context context) {
        super(context);
    }

    public void start() {
        if (!started) {
            started = true;
            addObserver(this);
        }
    }

    public void stop() {
        if (started) {
            started = false;
            removeObserver(this);
            handler.removeCallbacks(notifyTask);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        handler.post(notifyTask);
    }

    /**
     * Falls through onSettingsChanged to onAppsChanged, so an override at one level cuts off the
     * levels below unless it calls super.
     */
    public void onChanged(AppManager manager) {
        onSettingsChanged(manager);
    }

    public void onSettingsChanged(AppManager manager) {
        onAppsChanged(manager);
    }

    public void onAppsChanged(AppManager manager) {
    }
}
