/*
 * Forwards the phone's service-state changes to one listener by registering a PhoneStateListener
 * with the TelephonyManager while listening is on, and unregistering it when listening is turned
 * off. A non-null phoneStateListener marks the listening state, and setListening compares against
 * it. If registration throws SecurityException, the error is logged and listening stays off.
 */
package com.opera.max.util;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.opera.max.BoostApplication;

/**
 * Tells a listener of the changes of the phone's service state (in service, roaming, ...), from
 * start() (or setListening(true)) on. Created on the main thread, whose looper delivers the changes.
 */
public class ServiceStateMonitor {

    public interface ServiceStateListener {
        void onServiceStateChanged(ServiceState serviceState);
    }

    private final ServiceStateListener listener;
    private PhoneStateListener phoneStateListener;

    private ServiceStateMonitor(ServiceStateListener listener) {
        this.listener = listener;
    }

    public static ServiceStateMonitor create(ServiceStateListener listener) {
        return new ServiceStateMonitor(listener);
    }

    /** Null where the device has no telephony. */
    public TelephonyManager getTelephonyManager() {
        return (TelephonyManager) BoostApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void start() {
        setListening(true);
    }

    public void setListening(boolean listening) {
        TelephonyManager telephonyManager = getTelephonyManager();
        // Returns without change when there is no telephony or the requested state already holds,
        // so calling start() twice registers only one listener.
        if (telephonyManager == null || listening == (phoneStateListener != null)) {
            return;
        }
        if (!listening) {
            // Unregistering needs the same object that was registered.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
            return;
        }
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onServiceStateChanged(ServiceState serviceState) {
                listener.onServiceStateChanged(serviceState);
            }
        };
        try {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
        } catch (SecurityException e) {
            Logger.error("ServiceStateMonitor", "no access to the service state: ", e);
            // Clearing the field lets a later setListening(true) try again.
            phoneStateListener = null;
        }
    }
}
