/*
 * Answers whether the device lacks a SIM card and relays SIM state changes to callbacks. The
 * static checks read the state from SimCardTracker when it has an instance, else from
 * TelephonyManager. Only SIM_STATE_ABSENT counts as no SIM. The other static checks all return
 * isNoSim, one of them negated. The listener methods hand on to the callback ones.
 */
package com.opera.max.web;

import android.telephony.TelephonyManager;

import com.opera.max.BoostApplication;
import com.opera.max.util.SimCardTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether mobile data can be saved: not without a SIM card. Callbacks hear when the SIM state
 * changes.
 */
public class TrafficPolicy implements SimCardTracker.SimStateListener {
    private static TrafficPolicy instance;

    public interface NoSimCardCallback {
        void onNoSimCardReady();
    }

    private final List<NoSimCardCallback> callbacks = new ArrayList<>();

    private TrafficPolicy() {
        // Callbacks hear SIM changes only once getInstance has been called, since the tracker
        // listener is registered here.
        SimCardTracker tracker = SimCardTracker.initInstance(BoostApplication.getAppContext());
        tracker.addSimStateListener(this);
    }

    public static synchronized TrafficPolicy getInstance() {
        if (instance == null) instance = new TrafficPolicy();
        return instance;
    }

    /** The device has no SIM card. */
    public static boolean isNoSim() {
        SimCardTracker tracker = SimCardTracker.getInstance();
        int state;
        // Before any tracker exists, the system service is asked directly. A missing service
        // counts as absent, so isNoSim gives true.
        if (tracker != null) {
            state = tracker.getSimState();
        } else {
            TelephonyManager tm = (TelephonyManager) BoostApplication.getAppContext()
                    .getSystemService(android.content.Context.TELEPHONY_SERVICE);
            state = tm != null ? tm.getSimState() : TelephonyManager.SIM_STATE_ABSENT;
        }
        // Only ABSENT counts; unknown, locked or not-ready states count as having a SIM.
        return state == TelephonyManager.SIM_STATE_ABSENT;
    }

    /** Mobile savings are held off: there is no mobile data to save. */
    public static boolean isRestricted() {
        return isNoSim();
    }

    public static boolean isMobileRestricted() {
        return isRestricted();
    }

    public static boolean isMobileSavingsLocked() {
        return isRestricted();
    }

    public static boolean isActive() {
        return isRestricted();
    }

    public static boolean isEnabled() {
        return isRestricted();
    }

    public static boolean isAllowed() {
        // The one negated check: true when a SIM is present.
        return !isRestricted();
    }

    public synchronized void addCallback(NoSimCardCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public synchronized void removeCallback(NoSimCardCallback callback) {
        callbacks.remove(callback);
    }

    public void addListener(NoSimCardCallback callback) {
        addCallback(callback);
    }

    public void removeListener(NoSimCardCallback callback) {
        removeCallback(callback);
    }

    @Override
    public void onSimStateChanged() {
        List<NoSimCardCallback> copy;
        synchronized (this) {
            copy = new ArrayList<>(callbacks);
        }
        // Every state change calls every callback, whatever the new state. The callback gets no
        // state, so it must read isNoSim to learn it. The copy lets callbacks unregister during
        // the call.
        for (NoSimCardCallback callback : copy) callback.onNoSimCardReady();
    }
}
