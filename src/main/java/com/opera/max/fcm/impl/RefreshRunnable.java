/*
 * Runs FcmTopicManager's full refresh; the manager posts it one minute after construction and
 * cancels it in start().
 */
package com.opera.max.fcm.impl;

public final class RefreshRunnable implements Runnable {
    public final FcmTopicManager topicManager;

    public RefreshRunnable(final FcmTopicManager topicManager) {
        this.topicManager = topicManager;
    }

    @Override
    public final void run() {
        FcmTopicManager.onScheduledRefresh(topicManager);
    }
}
