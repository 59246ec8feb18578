/*
 * Each step goes through trackError, which logs it with its provider and ad unit and, when the
 * step has an analytics event, sends that event. track adds the error "TIMEOUT" only for
 * AdLoadTimeout, so its event differs from AdFailedToLoad's.
 */
package com.opera.max.ads;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;

/**
 * The steps of a rewarded ad, reported to analytics with the ad unit they concern. Steps that
 * have no analytics event of their own are only logged.
 */
public enum AdEvents {
    AdRequested(AnalyticsEvent.AD_LOAD_REQUEST),
    AdLoaded(null),
    AdLoadTimeout(AnalyticsEvent.AD_LOAD_ERROR),
    AdFailedToLoad(AnalyticsEvent.AD_LOAD_ERROR),
    AdShown(AnalyticsEvent.AD_SHOW_SUCCESS),
    AdFailedToShow(AnalyticsEvent.AD_SHOW_ERROR),
    AdClicked(AnalyticsEvent.AD_CLICK_SUCCESS),
    AdEarnedReward(null);

    private final AnalyticsEvent event;

    AdEvents(AnalyticsEvent event) {
        this.event = event;
    }

    public void track(AdTypes.AdConfig config) {
        trackError(config, this == AdLoadTimeout ? "TIMEOUT" : null);
    }

    public void trackError(AdTypes.AdConfig config, String error) {
        AdManager.log(name() + " : " + config.provider + "|" + config.adUnitId + (error != null ? " error=" + error : ""));
        if (event != null) {
            // CONTEXT carries the reward type, since an AdConfig's placement is its AdType.
            Analytics.EventBuilder builder = Analytics.builder(event)
                    .put(AnalyticsParam.SOURCE, config.provider.name())
                    .put(AnalyticsParam.CONTEXT, config.placement.name());
            // AdConfig.load gives an empty tag when an entry leaves it out; such a tag is not
            // sent.
            if (config.tag != null && !config.tag.isEmpty()) {
                builder.put(AnalyticsParam.TAG, config.tag);
            }
            if (error != null) {
                builder.put(AnalyticsParam.ERROR_TYPE, error);
            }
            builder.send();
        }
    }
}
