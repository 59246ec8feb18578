/*
 * Keeps one weakly held activity per slot number and tells whether any of them is still alive and
 * not finishing.
 */
package res;

import android.app.Activity;
import android.util.SparseArray;

import java.lang.ref.WeakReference;

/**
 * The activities that registered themselves under a slot number, held weakly. Registering null
 * clears the slot.
 */
public final class ActivityRegistry {
    private static ActivityRegistry instance;
    /**
     * Weak references let a registered activity be collected without unregistering; a second
     * register on a slot replaces the first.
     */
    private final SparseArray<WeakReference<Activity>> activities = new SparseArray<>();

    private ActivityRegistry() {
    }

    public static synchronized ActivityRegistry getInstance() {
        if (instance == null) {
            instance = new ActivityRegistry();
        }
        return instance;
    }

    public synchronized void register(int slot, Activity activity) {
        if (activity == null) {
            activities.remove(slot);
        } else {
            activities.put(slot, new WeakReference<>(activity));
        }
    }

    public synchronized boolean hasRegisteredActivities() {
        for (int i = 0; i < activities.size(); i++) {
            Activity activity = activities.valueAt(i).get();
            // A collected or finishing activity doesn't count; its entry stays and is skipped on
            // each call.
            if (activity != null && !activity.isFinishing()) {
                return true;
            }
        }
        return false;
    }
}
