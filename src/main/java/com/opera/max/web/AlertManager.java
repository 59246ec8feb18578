package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.opera.max.global.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Wi-Fi networks the device connected to, each with its alert: the user may turn a network's
 * alerts off, and the alert remembers how often it was shown and when it was snoozed. The current
 * network is followed through connectivity changes. Kept in preferences, one JSON record per SSID.
 */
public class AlertManager {
    /** What placeholder SSID the platform reports while location access is missing. */
    private static final String PLACEHOLDER_SSID = "<unknown ssid>";

    private static AlertManager instance;

    public enum AlertEvent { Connected, Disconnected, SSIDUpdated, ProtectedStateChanged }

    /**
     * Hears of the alerts and the current network. Its callbacks stand under the names its users
     * give them, so each has an empty default and every name of a callback is called.
     */
    public interface AlertListener {
        /** The current network changed (every event). */
        default void onAlert(AlertEvent event) {
        }

        default void onAlertEvent(AlertEvent event) {
        }

        /** The list of alerts, or one alert, changed. */
        default void onAlertsChanged() {
        }

        default void onAlertAdded() {
        }

        default void onAlertChanged() {
        }

        default void onAlertUpdated() {
        }

        default void onStateChanged() {
        }

        /** The alerts were cleared. */
        default void onAlertsCleared() {
        }

        /** The current network's security became known. */
        default void onHostStateChanged(AuthTypes.HostState state, String ssid, boolean isProtected) {
        }

        default void onSelection(AuthTypes.HostState state, String ssid, boolean isProtected) {
        }

        default void onHostSelected(AuthTypes.HostState state, String ssid, boolean isProtected) {
        }

        /** Protection of the current network changed. */
        default void onProtectionChanged() {
        }

        /** The device connected to a network, or the network's SSID became known. */
        default void onConnectionChanged() {
        }

        /** Watching starts (the first listener) and stops (the last one leaves). */
        default void onStart() {
        }

        default void onStarted() {
        }

        default void onStop() {
        }

        default void onDismiss() {
        }
    }

    /** A network's alert. */
    public class Alert {
        private final String ssid;
        private AuthTypes.HostState state;
        private boolean enabled = true;
        private boolean dismissed;
        private int count;
        private long windowStart;
        private long quietStart;

        private Alert(String ssid, AuthTypes.HostState state) {
            this.ssid = ssid;
            this.state = state;
        }

        private Alert(String ssid, JSONObject o) {
            this.ssid = ssid;
            this.state = AuthTypes.HostState.fromIndex(o.optInt("state", 0));
            this.enabled = o.optBoolean("enabled", true);
            this.dismissed = o.optBoolean("dismissed", false);
            this.count = o.optInt("count", 0);
            this.windowStart = o.optLong("window_start", 0);
            this.quietStart = o.optLong("quiet_start", 0);
        }

        private String serialize() {
            try {
                JSONObject o = new JSONObject();
                o.put("state", state.getIndex());
                o.put("enabled", enabled);
                o.put("dismissed", dismissed);
                o.put("count", count);
                o.put("window_start", windowStart);
                o.put("quiet_start", quietStart);
                return o.toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        public String getSsid() {
            return ssid;
        }

        public String getLabel() {
            return ssid;
        }

        /** The network's name for the notification; null for a hidden network. */
        public String getPrefix() {
            return isUnnamed(ssid) ? null : ssid;
        }

        public AuthTypes.HostState getState() {
            return state;
        }

        /** The security code of the network (AuthTypes.HostState.toCode). */
        public int getType() {
            return state.toCode();
        }

        /** Nothing to warn about: the network is secured. */
        public boolean isCompleted() {
            return state.isSecured();
        }

        public synchronized boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean on) {
            synchronized (this) {
                if (enabled == on) return;
                enabled = on;
            }
            save(this);
            fireAlertsChanged();
        }

        /** Turned off for good, or for now (snoozed). */
        public synchronized boolean isDismissed() {
            return dismissed || !enabled;
        }

        public synchronized int getCount() {
            return count;
        }

        public synchronized long getWindowStart() {
            return windowStart;
        }

        public synchronized long getQuietStart() {
            return quietStart;
        }

        /** forever: the network's alerts are off; else the alert is snoozed. */
        public void dismiss(boolean forever) {
            synchronized (this) {
                if (forever) dismissed = true; else quietStart = SystemClock.elapsedRealtime();
            }
            save(this);
            fireAlertsChanged();
        }

        public void snooze() {
            dismiss(false);
        }

        /** The alert was shown: counted in the current window, which starts with the first one. */
        public void onExpired() {
            synchronized (this) {
                long now = SystemClock.elapsedRealtime();
                if (count == 0 || now < windowStart) windowStart = now;
                count++;
            }
            save(this);
            fireAlertsChanged();
        }
    }

    /** The current network's alert and security; valid while connected to a known SSID. */
    public static class AlertSnapshot {
        public final boolean valid;
        public final Alert alert;
        public final AuthTypes.HostState host;

        AlertSnapshot(boolean valid, Alert alert, AuthTypes.HostState host) {
            this.valid = valid;
            this.alert = alert;
            this.host = host;
        }
    }

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AlertListener> listeners = new ArrayList<>();
    private final Map<String, Alert> alerts = new java.util.LinkedHashMap<>();
    private String currentSsid;
    private long connectionId;
    private AuthTypes.HostState currentState = AuthTypes.HostState.UNKNOWN;
    private final ConnectivityMonitor.NetworkListener networkListener = new ConnectivityMonitor.NetworkListener() {
        @Override
        public void onNetworkChanged(NetworkInfo info) {
            refresh();
        }
    };
    private final WebConnectionManager.StateAdapter protectionListener = new WebConnectionManager.StateAdapter() {
        @Override
        public void onWifiChanged(boolean active) {
            fireEvent(AlertEvent.ProtectedStateChanged);
        }
    };

    private AlertManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.opera.max.wifi_alerts", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                alerts.put(entry.getKey(), new Alert(entry.getKey(), new JSONObject(String.valueOf(entry.getValue()))));
            } catch (JSONException e) {
                // a damaged record is dropped
            }
        }
    }

    public static synchronized AlertManager getInstance(Context context) {
        if (instance == null) instance = new AlertManager(context.getApplicationContext());
        return instance;
    }

    private void save(Alert alert) {
        prefs.edit().putString(alert.ssid, alert.serialize()).apply();
    }

    /** Reads the current network again and tells the listeners what changed. */
    public void refresh() {
        String ssid = null;
        AuthTypes.HostState state = AuthTypes.HostState.UNKNOWN;
        if (ConnectivityMonitor.getInstance(context).isWifiConnected()) {
            AuthTypes types = AuthTypes.getInstance();
            ssid = types.getSsid();
            if (types.getConnectionInfo() != null) state = AuthTypes.HostState.fromWifiInfo(types.getConnectionInfo());
        }
        AlertEvent event = null;
        boolean added = false;
        synchronized (this) {
            boolean wasConnected = currentSsid != null;
            if (ssid == null) {
                if (wasConnected) event = AlertEvent.Disconnected;
            } else if (!wasConnected) {
                event = AlertEvent.Connected;
            } else if (!ssid.equals(currentSsid) || state != currentState) {
                event = AlertEvent.SSIDUpdated;
            }
            currentSsid = ssid;
            currentState = state;
            if (event == AlertEvent.Connected) connectionId = System.currentTimeMillis();
            if (ssid != null && !isPlaceholderSsid(ssid)) {
                Alert alert = alerts.get(ssid);
                if (alert == null) {
                    alert = new Alert(ssid, state);
                    alerts.put(ssid, alert);
                    added = true;
                } else {
                    alert.state = state;
                }
                save(alert);
            }
        }
        if (ssid != null && event != null) {
            // The Wi-Fi history: a row for each connection; a change on the same network updates its newest row.
            boolean wifiProtected = WebConnectionManager.ensureInstance(context).isNetworkAllowed(WebConnectionManager.NetworkType.Wifi);
            AsyncWebManager.getInstance(context).submitSave(connectionId, ssid, state, !isPlaceholderSsid(ssid), wifiProtected,
                    event != AlertEvent.Connected, new StatusCallbackAdapter(this));
        }
        if (event != null) {
            fireEvent(event);
            if (ssid != null) fireHostState(state, ssid);
        }
        if (added) fireAlertsChanged();
    }

    public void refreshAlerts() {
        fireAlertsChanged();
    }

    public synchronized List<Alert> getAlerts() {
        return new ArrayList<>(alerts.values());
    }

    public synchronized Alert getCurrentAlert() {
        return currentSsid != null ? alerts.get(currentSsid) : null;
    }

    public synchronized AlertSnapshot getCurrent() {
        Alert alert = getCurrentAlert();
        return new AlertSnapshot(alert != null, alert, currentState);
    }

    public Alert getCurrentNetwork() {
        return getCurrentAlert();
    }

    /** Connected to a network whose SSID the app may read. */
    public synchronized boolean isCurrentNetworkValid() {
        return currentSsid != null && !isPlaceholderSsid(currentSsid);
    }

    public void addListener(AlertListener listener) {
        boolean first;
        synchronized (this) {
            if (listeners.contains(listener)) return;
            first = listeners.isEmpty();
            listeners.add(listener);
        }
        if (first) {
            ConnectivityMonitor.getInstance(context).addListener(networkListener);
            WebConnectionManager.ensureInstance(context).addListener(protectionListener);
            refresh();
        }
        listener.onStart();
        listener.onStarted();
    }

    public void removeListener(AlertListener listener) {
        boolean last;
        synchronized (this) {
            if (!listeners.remove(listener)) return;
            last = listeners.isEmpty();
        }
        listener.onStop();
        if (last) {
            ConnectivityMonitor.getInstance(context).removeListener(networkListener);
            WebConnectionManager.ensureInstance(context).removeListener(protectionListener);
        }
    }

    private List<AlertListener> copyListeners() {
        synchronized (this) {
            return new ArrayList<>(listeners);
        }
    }

    private void fireEvent(final AlertEvent event) {
        handler.post(() -> {
            for (AlertListener listener : copyListeners()) {
                listener.onAlert(event);
                listener.onAlertEvent(event);
                if (event == AlertEvent.ProtectedStateChanged) {
                    listener.onProtectionChanged();
                } else {
                    listener.onConnectionChanged();
                }
            }
        });
    }

    private void fireHostState(final AuthTypes.HostState state, final String ssid) {
        final boolean isProtected = state.isSecured();
        handler.post(() -> {
            for (AlertListener listener : copyListeners()) {
                listener.onHostStateChanged(state, ssid, isProtected);
                listener.onSelection(state, ssid, isProtected);
                listener.onHostSelected(state, ssid, isProtected);
            }
        });
    }

    private void fireAlertsChanged() {
        handler.post(() -> {
            for (AlertListener listener : copyListeners()) {
                listener.onAlertsChanged();
                listener.onAlertAdded();
                listener.onAlertChanged();
                listener.onAlertUpdated();
                listener.onStateChanged();
            }
        });
    }

    private void fireAlertsCleared() {
        handler.post(() -> {
            for (AlertListener listener : copyListeners()) {
                listener.onAlertsCleared();
                listener.onDismiss();
            }
        });
    }

    /** The Wi-Fi history lost an entry: the alerts are shown again. */
    public static void handleDelete(AlertManager manager, long id) {
        manager.fireAlertsChanged();
    }

    /** The Wi-Fi history was cleared: so are the alerts. */
    public static void handleClear(AlertManager manager, long id) {
        synchronized (manager) {
            manager.alerts.clear();
        }
        manager.prefs.edit().clear().apply();
        manager.fireAlertsCleared();
    }

    public static void handleResult(AlertManager manager, boolean succeeded, String error) {
        if (succeeded) manager.fireAlertsChanged();
    }

    public static void handleSet(AlertManager manager, long id) {
        manager.fireAlertsChanged();
    }

    /** A network that does not broadcast its name. */
    public static boolean isHiddenSsid(String ssid) {
        return ssid == null || ssid.trim().isEmpty();
    }

    public static boolean isUnnamed(String ssid) {
        return isHiddenSsid(ssid) || isPlaceholderSsid(ssid);
    }

    /** The name the platform gives when the app may not read the SSID. */
    public static boolean isPlaceholderSsid(String ssid) {
        return PLACEHOLDER_SSID.equals(ssid);
    }

    /** Alerts stay visible for networks of this security code while it is open. */
    public static boolean isVisibleFor(int type) {
        return type == AuthTypes.HostState.OPEN.toCode();
    }

    public static int getSecurityLabelRes(AuthTypes.HostState state) {
        if (state == null || state.isUnknown()) return 0;
        return state.isSecured() ? R.string.secure_hotspot : R.string.blocked_unsecure;
    }

    public static int getSecurityIconRes(AuthTypes.HostState state) {
        return state != null && state.isSecured() ? R.drawable.ic_protected_wifi : R.drawable.ic_unprotected_wifi;
    }

    public static int getSubtitleResId(AuthTypes.HostState state) {
        return getSecurityLabelRes(state);
    }

    public static int getIconResId(AuthTypes.HostState state) {
        return getSecurityIconRes(state);
    }
}
