package com.opera.max.analytics;

import android.os.Bundle;

import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;

/**
 * Where analytics.Analytics hands its events. Bundle keys are AnalyticsParam names.
 */
public interface AnalyticsSink {
    void sendEvent(AnalyticsEvent event, Bundle values);

    void setParam(AnalyticsParam param, String value);

    void setTrackingEnabled(boolean enabled);
}
