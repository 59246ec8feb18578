/*
 * Holds autopilot state in one private SharedPreferences file: the enabled, paused, pending and
 * trial-started flags and the set of managed app ids. There is no cached state; every getter reads
 * the preferences again. Only setEnabled, setPaused and setManaged notify listeners, and they do
 * so only when the stored value actually changes. setPending and setTrialStarted write quietly.
 * Listeners run on the thread that made the change, after the write is queued.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.AutopilotPickerActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Autopilot looks after the apps the user hands it (by registry id). It is set up once the user
 * enables it, and may be paused. Kept in preferences; listeners hear of each change.
 */
public class Autopilot {
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_PAUSED = "paused";
    private static final String KEY_APPS = "apps";
    private static final String KEY_PENDING = "pending";
    private static final String KEY_TRIAL_STARTED = "trial_started";

    private static Autopilot instance;

    public interface AutopilotListener {
        void onChange();
    }

    private final SharedPreferences prefs;
    private final List<AutopilotListener> listeners = new ArrayList<>();

    private Autopilot(Context context) {
        // apply() writes to disk in the background, but later reads through this same object see
        // the new value at once.
        prefs = context.getSharedPreferences("com.opera.max.autopilot", Context.MODE_PRIVATE);
    }

    public static synchronized Autopilot getInstance() {
        if (instance == null) instance = new Autopilot(BoostApplication.getAppContext());
        return instance;
    }

    /** Opens the set-up: the user picks the apps, the recommended ones preselected. */
    public static void launch(Context context) {
        AutopilotPickerActivity.start(context, true, true);
    }

    public boolean isEnabled() {
        return prefs.getBoolean(KEY_ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        // Returning early on an unchanged value avoids a needless write and a notification that
        // reports no real change.
        if (isEnabled() == enabled) return;
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
        notifyListeners();
    }

    public boolean needsSetup() {
        return !isEnabled();
    }

    public boolean isPaused() {
        return prefs.getBoolean(KEY_PAUSED, false);
    }

    public void setPaused(boolean paused) {
        if (isPaused() == paused) return;
        prefs.edit().putBoolean(KEY_PAUSED, paused).apply();
        notifyListeners();
    }

    /** Set up in the introduction, its savings not yet started (AutopilotTrial.start). */
    public boolean isPending() {
        return prefs.getBoolean(KEY_PENDING, false);
    }

    public void setPending(boolean pending) {
        // Unlike the other setters, this one writes even if the value is unchanged and tells no
        // listener.
        prefs.edit().putBoolean(KEY_PENDING, pending).apply();
    }

    /** The introduction's trial of the savings started (AutopilotTrial.setStarted). */
    public void setTrialStarted(boolean started) {
        prefs.edit().putBoolean(KEY_TRIAL_STARTED, started).apply();
    }

    /** Enabled and not paused. */
    public boolean isActive() {
        return isEnabled() && !isPaused();
    }

    public Set<Integer> getActiveApps() {
        Set<Integer> ids = new HashSet<>();
        // Ids are kept as strings because preferences store only string sets; entries that fail to
        // parse are dropped from the result.
        for (String id : prefs.getStringSet(KEY_APPS, new HashSet<String>())) {
            try {
                ids.add(Integer.parseInt(id));
            } catch (NumberFormatException e) {
                // skipped
            }
        }
        return ids;
    }

    public boolean isManaged(int id) {
        return getActiveApps().contains(id);
    }

    public void setManaged(int id, boolean managed) {
        // Edits a copy, because the set that getStringSet returns must not be changed in place.
        Set<String> ids = new HashSet<>(prefs.getStringSet(KEY_APPS, new HashSet<String>()));
        // The add or remove result tells whether anything changed: for setManaged(5, true) with
        // "5" already stored, add returns false, so nothing is written and no listener is called.
        if (!(managed ? ids.add(Integer.toString(id)) : ids.remove(Integer.toString(id)))) return;
        prefs.edit().putStringSet(KEY_APPS, ids).apply();
        notifyListeners();
    }

    public synchronized void addListener(AutopilotListener listener) {
        // Adding a listener twice registers it once, so it is never called twice for one change.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removeListener(AutopilotListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        List<AutopilotListener> copy;
        synchronized (this) {
            // The snapshot lets a listener add or remove listeners inside onChange without
            // disturbing the loop. The callbacks also run outside the lock.
            copy = new ArrayList<>(listeners);
        }
        for (AutopilotListener listener : copy) listener.onChange();
    }
}
