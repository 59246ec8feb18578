/*
 * Forwards locale changes from LocaleUtils to FcmTopicManager, which republishes topics when the
 * language or country differs.
 */
package com.opera.max.fcm.impl;

import com.opera.max.web.LocaleUtils;

public final class LocaleChangeListener implements LocaleUtils.LocaleListener {
    public final FcmTopicManager topicManager;

    public LocaleChangeListener(final FcmTopicManager topicManager) {
        this.topicManager = topicManager;
    }

    @Override
    public final void onLocaleChanged() {
        FcmTopicManager.onLocaleChanged(topicManager);
    }
}
