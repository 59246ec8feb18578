/*
 * Keeps a cached night-mode flag that is live only while listeners exist: the first addListener
 * seeds it and registers component callbacks on the application context, the last removeListener
 * unregisters them, and a configuration change notifies listeners only when the night bit flips.
 */
package com.opera.max.web;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;

import com.opera.max.BoostApplication;

import app.ui.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the system's night (dark) theme, which the savings notification draws itself in.
 * Listeners hear of each switch, on the main thread.
 */
public class WebPolicyMonitor {

    public interface Listener {
        void onPolicyChanged();
    }

    private static WebPolicyMonitor instance;

    private final Context context;
    private final List<Listener> listeners = new ArrayList<>();
    private boolean enabled;

    private final ComponentCallbacks configListener = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // Only the night bits count, so UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both read
            // as false.
            boolean night = (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            if (night != enabled) {
                enabled = night;
                // A copy is iterated so a listener may remove itself during the callback.
                for (Listener listener : new ArrayList<>(listeners)) {
                    listener.onPolicyChanged();
                }
            }
        }

        @Override
        public void onLowMemory() {
        }
    };

    private WebPolicyMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WebPolicyMonitor getInstance() {
        if (instance == null) {
            instance = new WebPolicyMonitor(BoostApplication.getAppContext());
        }
        return instance;
    }

    public boolean isEnabled() {
        // Without listeners no callbacks are registered and the cache may be stale, so the state
        // is read directly.
        return listeners.isEmpty() ? ActivityUtils.isNightMode(context) : enabled;
    }

    public void addListener(Listener listener) {
        if (listeners.isEmpty()) {
            // Seeded before registering so the first change is compared against the current state.
            enabled = ActivityUtils.isNightMode(context);
            context.registerComponentCallbacks(configListener);
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            context.unregisterComponentCallbacks(configListener);
        }
    }
}
