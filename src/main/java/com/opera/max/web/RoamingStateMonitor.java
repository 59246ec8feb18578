/*
 * Tracks whether the device is roaming and classifies the mobile network generation. A
 * ServiceStateMonitor callback turns each service state into a RoamingState. When that state
 * changes, the callback refreshes the usage manager's network state, if one exists, and then fires
 * the registered RoamingListeners. The single instance is created lazily, and its service-state
 * monitor is started by a task posted to the main thread. getNetworkType combines the telephony
 * network type with the subtype of a NetworkInfo supplied by the caller.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.opera.max.util.ListenerTask;
import com.opera.max.util.MainThread;
import com.opera.max.util.ServiceStateMonitor;
import com.opera.max.util.TimerRegistry;

import com.opera.max.util.FeatureFlags;

public class RoamingStateMonitor {

    public interface RoamingListener {
        void onRoamingChanged();
    }

    /**
     * Listener task that calls onRoamingChanged, either on the default looper or on the looper
     * given to addListener.
     */
    private static class RoamingNotifier extends ListenerTask {

        public RoamingNotifier(RoamingListener listener) {
            super(listener);
        }

        public RoamingNotifier(RoamingListener listener, Looper looper) {
            super(listener, looper);
        }

        @Override
        protected void runTask() {
            ((RoamingListener)getListener()).onRoamingChanged();
        }
    }

    public static enum RoamingState {
        ROAMING_YES, ROAMING_NO, ROAMING_UNKNOWN
    }

    public static enum NetworkType {
        NETWORK_TYPE_UNKNOWN, NETWORK_TYPE_2G, NETWORK_TYPE_3G,
        NETWORK_TYPE_4G, NETWORK_TYPE_5G,
    }

    private final ServiceStateMonitor serviceStateListener;
    private final TimerRegistry listeners;
    private final ConnectivityMonitor connectivityMonitor;
    /**
     * Volatile so that getRoamingState can read it from any thread. It starts as ROAMING_UNKNOWN
     * and is written only by the service-state callback.
     */
    private volatile RoamingState roamingState;

    /**
     * Used only when both the telephony type and the mobile subtype are unknown.
     */
    private static final NetworkType DEFAULT_NETWORK_TYPE
            = NetworkType.NETWORK_TYPE_3G;
    private static RoamingStateMonitor instance;

    /**
     * Synchronized lazy creation. The context passed on the first call is the one the instance
     * keeps.
     */
    public synchronized static RoamingStateMonitor getInstance(
            Context context) {
        if (instance == null)
            instance = new RoamingStateMonitor(context);
        return instance;
    }

    private RoamingStateMonitor(Context context) {
        super();
        this.serviceStateListener = ServiceStateMonitor.create(
                new ServiceStateMonitor.ServiceStateListener() {
                    @Override
                    public void onServiceStateChanged(ServiceState serviceState) {
                        // Roaming is known only while the device is in service. Any other service
                        // state becomes ROAMING_UNKNOWN, so losing service counts as a change as
                        // well.
                        RoamingState newState;
                        if (serviceState.getState()
                                == ServiceState.STATE_IN_SERVICE) {
                            newState = serviceState.getRoaming()
                                    ? RoamingState.ROAMING_YES
                                    : RoamingState.ROAMING_NO;
                        } else {
                            newState = RoamingState.ROAMING_UNKNOWN;
                        }
                        if (roamingState != newState) {
                            roamingState = newState;
                            notifyRoamingChanged();
                        }
                    }
                });
        this.listeners = new TimerRegistry();
        this.roamingState = RoamingState.ROAMING_UNKNOWN;
        this.connectivityMonitor = ConnectivityMonitor.getInstance(context);

        // The monitor is started on the main thread through a posted task rather than inside this
        // constructor.
        MainThread.getInstance().getHandler().post(
                new MonitorStartRunnable(serviceStateListener));
    }

    /**
     * Network state is refreshed before the listeners fire, so a listener that reads the usage
     * manager already sees the new network info. peekInstance can return null, and then that
     * refresh is skipped.
     */
    private void notifyRoamingChanged() {
        WebUsageManager usageManager = WebUsageManager.peekInstance();
        if (usageManager != null) {
            usageManager.getNetworkState().updateNetwork(
                    connectivityMonitor.getActiveNetworkInfo());
        }
        listeners.fireAll();
    }

    public void addListener(RoamingListener listener) {
        listeners.add(new RoamingNotifier(listener));
    }

    public void addListener(RoamingListener listener, Looper looper) {
        listeners.add(new RoamingNotifier(listener, looper));
    }

    public NetworkType getNetworkType(NetworkInfo netInfo) {
        int type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        // Telephony is bypassed entirely when the feature flag disables it, and the code then
        // relies on netInfo alone.
        TelephonyManager telephonyManager
                = FeatureFlags.telephonyDisabled
                ? null
                : serviceStateListener.getTelephonyManager();
        if (telephonyManager != null) {
            type = telephonyManager.getNetworkType();
        }
        // Falls back to the subtype only for mobile connections, so netInfo must not be null
        // whenever the telephony type is unknown. For example, an unknown telephony type with a
        // mobile subtype of LTE yields NETWORK_TYPE_4G, and a subtype that is also unknown yields
        // the 3G default.
        if (type == TelephonyManager.NETWORK_TYPE_UNKNOWN
                && netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            type = netInfo.getSubtype();
            if (type == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                return DEFAULT_NETWORK_TYPE;
            }
        }
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NetworkType.NETWORK_TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NetworkType.NETWORK_TYPE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NetworkType.NETWORK_TYPE_4G;
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetworkType.NETWORK_TYPE_5G;
            // Covers both unlisted types and a non-mobile connection whose telephony type stayed
            // unknown.
            default:
                return NetworkType.NETWORK_TYPE_UNKNOWN;
        }
    }

    public RoamingState getRoamingState() {
        return roamingState;
    }

    public void removeListener(RoamingListener listener) {
        listeners.removeByOwner(listener);
    }
}
