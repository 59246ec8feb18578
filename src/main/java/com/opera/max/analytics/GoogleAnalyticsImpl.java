/*
 * Forwards analytics events to Google Analytics through one lazily created tracker whose settings
 * come from ClientConfiguration. Callers may stage parameters with setParam; sendEvent builds an
 * event from the event name, maps known Bundle keys and then the staged parameters onto numbered
 * custom dimensions, and hands the result to the tracker. Each sendEvent empties the staging map,
 * so a staged value reaches at most the next event. The pending map is guarded by the instance
 * lock, while the two static tables are fixed at class load.
 */
package com.opera.max.analytics;

import android.os.Bundle;

import androidx.annotation.Keep;

import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;

import com.opera.max.BoostApplication;
import com.opera.max.util.ClientConfiguration;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class GoogleAnalyticsImpl implements AnalyticsSink {
    private final com.google.android.gms.analytics.GoogleAnalytics googleAnalytics;
    private final com.google.android.gms.analytics.Tracker tracker;

    private static GoogleAnalyticsImpl instance;

    /**
     * Keyed by AnalyticsParam names because Bundle keys are strings. The indices skip some numbers
     * (4, 11, 13 to 15, 17), and any key not listed here is dropped in sendEvent.
     */
    private static final Map<String, Integer> customDimensionIds = new HashMap<String, Integer>() {
        {
            put(AnalyticsParam.APP_NAME.name(), 1);
            put(AnalyticsParam.APP_PACKAGE_NAME.name(), 2);
            put(AnalyticsParam.PROGRESS.name(), 3);
            put(AnalyticsParam.ID.name(), 5);
            put(AnalyticsParam.AB_GROUP.name(), 6);
            put(AnalyticsParam.USER_ACTION.name(), 7);
            put(AnalyticsParam.TAG.name(), 8);
            put(AnalyticsParam.MODE.name(), 9);
            put(AnalyticsParam.SOURCE.name(), 10);
            put(AnalyticsParam.TOS.name(), 12);
            put(AnalyticsParam.CONTEXT.name(), 16);
            put(AnalyticsParam.ERROR_TYPE.name(), 18);
            put(AnalyticsParam.ERROR_META.name(), 19);
        }
    };

    /**
     * sendEvent passes "SYS" and true to the builder for events in this set, on top of the "UI"
     * argument every builder is created with.
     */
    private static EnumSet<AnalyticsEvent> sysEvents = EnumSet.of(
            AnalyticsEvent.DATA_ALERT_MANY_APPS_NOTIF_CANCELLED,
            AnalyticsEvent.DATA_ALERT_NOTIF_SHOWN,
            AnalyticsEvent.DATA_ALERT_NOTIF_CANCELLED,
            AnalyticsEvent.DATA_ALERT_MANY_APPS_NOTIF_CLICKED,
            AnalyticsEvent.DATA_ALERT_NOTIF_CLICKED,
            AnalyticsEvent.DATA_ALERT_MANY_APPS_NOTIF_SHOWN,
            AnalyticsEvent.FIRST_CONNECTION_DONE,
            AnalyticsEvent.PING_USER_INTERACTION,
            AnalyticsEvent.PING_TIMELINE_ENTRY,
            AnalyticsEvent.PING_DAILY_ACTIVE_USER,
            AnalyticsEvent.USAGE_ACCESS_NOTIFICATION_POSTED,
            AnalyticsEvent.PROCESS_DETECTION_FAILED,
            AnalyticsEvent.ADS_CONFIG_ERROR,
            AnalyticsEvent.CLUSTER_NOT_AVAILABLE,
            AnalyticsEvent.FIRST_CONNECTION_ERROR,
            AnalyticsEvent.CLIENT_CONFIG_INVALID
    );

    /**
     * Staged parameters waiting for the next sendEvent; drainParams replaces this map rather than
     * clearing it, so the map it returns is never written to again.
     */
    private EnumMap<AnalyticsParam, String> pendingParams = new EnumMap<>(AnalyticsParam.class);

    private GoogleAnalyticsImpl() {
        googleAnalytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(BoostApplication.getAppContext());
        tracker = googleAnalytics.newTracker(ClientConfiguration.getInstance().getString(
                "analytics.google.tracking_id", "UA-00000000-0"));
        tracker.c(true);
        // The configured integer is divided by 100F, so the default 1 becomes 0.01F and 100
        // becomes 1.0F.
        tracker.a(ClientConfiguration.getInstance().getInt("analytics.google.sample_rate", 1) / 100F);
        tracker.b(30L);
        tracker.b(true);
        tracker.a(true);
    }

    @Keep
    public static synchronized GoogleAnalyticsImpl getInstance() {
        if (instance == null)
            instance = new GoogleAnalyticsImpl();

        return instance;
    }

    @Override
    public void sendEvent(AnalyticsEvent event, Bundle values) {
        com.google.android.gms.analytics.c_2 eventBuilder =
                new com.google.android.gms.analytics.c_2("UI", event.name());

        if (sysEvents.contains(event)) {
            eventBuilder.b("SYS");
            eventBuilder.a(true);
        }

        if (values != null) {
            for (String key : values.keySet()) {
                // Only keys listed in customDimensionIds are sent; any other Bundle entry is
                // skipped.
                Integer dimIdx = customDimensionIds.get(key);
                if (dimIdx == null)
                    continue;

                Object value = values.get(key);
                // A null value is passed on as a null string rather than skipped.
                String stringValue = value != null ? value.toString() : null;
                eventBuilder.a(dimIdx, stringValue);
            }
        }

        // Staged parameters are applied after the Bundle values. A parameter with no dimension
        // index is drained but discarded.
        for (Map.Entry<AnalyticsParam, String> param : drainParams().entrySet()) {
            Integer id = customDimensionIds.get(param.getKey().name());
            if (id != null)
                eventBuilder.a(id, param.getValue());
        }

        tracker.a(eventBuilder.a());
    }

    @Override
    public synchronized void setParam(AnalyticsParam param, String value) {
        pendingParams.put(param, value);
    }

    /**
     * Swaps in a fresh map under the lock instead of copying. A setParam racing with sendEvent
     * therefore lands either in this batch or in the next one. An empty map returns the shared
     * empty map without allocating.
     */
    private synchronized Map<AnalyticsParam, String> drainParams() {
        if (pendingParams.isEmpty())
            return Collections.emptyMap();

        EnumMap<AnalyticsParam, String> params = pendingParams;
        pendingParams = new EnumMap<>(AnalyticsParam.class);

        return params;
    }

    @Override
    public void setTrackingEnabled(boolean enabled) {
        // Tracking counts as enabled only if the caller asks for it and "analytics.google.enabled"
        // is true. With that key absent, the result is false whatever the caller passes, and the
        // negated value is handed to googleAnalytics.
        enabled = enabled && ClientConfiguration.getInstance().getBoolean("analytics.google.enabled", false);
        googleAnalytics.b(!enabled);
    }
}
