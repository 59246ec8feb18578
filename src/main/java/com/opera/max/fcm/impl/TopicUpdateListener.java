/*
 * Republishes FCM topics whenever Preferences reports a change, because its topic list feeds
 * publishTopics.
 */
package com.opera.max.fcm.impl;

import config.Preferences;

public final class TopicUpdateListener implements Preferences.ChangeListener {
    public final FcmTopicManager topicManager;

    public TopicUpdateListener(final FcmTopicManager topicManager) {
        this.topicManager = topicManager;
    }

    @Override
    public final void onChanged() {
        FcmTopicManager.onSubscriptionChanged(topicManager);
    }
}
