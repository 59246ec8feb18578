/*
 * Tracks the SIM state and carrier code (MCC/MNC) reported by TelephonyManager, in one
 * process-wide instance that initInstance creates. refresh reads the current values. It tells
 * carrier listeners when the code changes to a non-empty value, and SIM-state listeners when the
 * state changes. refresh runs once in the constructor and again on each broadcast the receiver
 * gets once an instance exists. Both values are read and written through synchronized accessors.
 */
package com.opera.max.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.opera.max.AppConfig;

public class SimCardTracker {

    public static interface CarrierListener {
        public void onCarrierChanged();
    }

    public static interface SimStateListener {
        public void onSimStateChanged();
    }

    /**
     * getInstance never creates the tracker, so a broadcast that arrives before initInstance is
     * ignored.
     */
    public static class SimStateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            SimCardTracker instance = SimCardTracker.getInstance();
            if (instance != null) {
                instance.refresh();
            }
        }
    }

    /**
     * Wraps a listener in a ListenerTask so CallbackList can dispatch to it; runTask invokes the
     * callback.
     */
    private class CarrierNotifier extends ListenerTask<CarrierListener> {
        public CarrierNotifier(CarrierListener listener) {
            super(listener);
        }

        @Override
        protected void runTask() {
            getListener().onCarrierChanged();
        }
    }

    private class SimStateNotifier extends ListenerTask<SimStateListener> {
        public SimStateNotifier(SimStateListener listener) {
            super(listener);
        }

        @Override
        protected void runTask() {
            getListener().onSimStateChanged();
        }
    }

    private String mccMnc;
    private int simState;
    private final Context context;

    private final CallbackList<CarrierListener, CarrierNotifier> carrierListeners =
            new CallbackList<CarrierListener, CarrierNotifier>();
    private final CallbackList<SimStateListener, SimStateNotifier> simStateListeners =
            new CallbackList<SimStateListener, SimStateNotifier>();

    private static SimCardTracker instance;

    /**
     * Returns null until initInstance has been called.
     */
    public static synchronized SimCardTracker getInstance() {
        return instance;
    }

    /**
     * The first call wins. Later calls return the existing instance and ignore their context.
     */
    public static synchronized SimCardTracker initInstance(Context context) {
        if (instance == null) {
            instance = new SimCardTracker(context);
        }
        return instance;
    }

    public SimCardTracker(Context context) {
        // -1 differs from any state TelephonyManager returns, so the first refresh always stores
        // the real state.
        simState = -1;
        // Only the application context is kept, so this long-lived tracker does not hold on to a
        // shorter-lived caller context.
        this.context = context.getApplicationContext();
        refresh();
    }

    public synchronized String getMccMnc() {
        return mccMnc;
    }

    public synchronized int getSimState() {
        return simState;
    }

    public boolean isSimReady() {
        return getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    private synchronized void setMccMnc(String value) {
        mccMnc = value;
    }

    private synchronized void setSimState(int value) {
        simState = value;
    }

    private void refresh() {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        int updatedSimState = telephonyManager.getSimState();
        String updatedMccMnc = null;

        // A configured forced code takes precedence regardless of SIM state. Otherwise a code is
        // read only while the SIM is READY and stays null in every other state.
        if (!TextUtils.isEmpty(AppConfig.FORCED_MCC_MNC)) {
            updatedMccMnc = AppConfig.FORCED_MCC_MNC;
        } else if (updatedSimState == TelephonyManager.SIM_STATE_READY) {
            updatedMccMnc = telephonyManager.getSimOperator();
        }

        // Keep the last known MCC/MNC when the new one is empty.
        if (!TextUtils.equals(updatedMccMnc, getMccMnc()) && !TextUtils.isEmpty(updatedMccMnc)) {
            setMccMnc(updatedMccMnc);
            notifyMccMncChanged();
        }

        // The state is compared and notified independently of the carrier code. For example, going
        // from READY to ABSENT keeps the old MCC/MNC but still notifies SIM-state listeners.
        if (updatedSimState != simState) {
            setSimState(updatedSimState);
            simStateListeners.notifyListeners();
        }
    }

    private void notifyMccMncChanged() {
        carrierListeners.notifyListeners();
    }

    /**
     * Each call wraps the listener in a new notifier before storing it.
     */
    public void addCarrierListener(CarrierListener listener) {
        carrierListeners.add(new CarrierNotifier(listener));
    }

    public void removeCarrierListener(CarrierListener listener) {
        carrierListeners.remove(listener);
    }

    public void addSimStateListener(SimStateListener listener) {
        simStateListeners.add(new SimStateNotifier(listener));
    }

    public void removeSimStateListener(SimStateListener listener) {
        simStateListeners.remove(listener);
    }

}
