/*
 * Forwards network changes from ConnectivityMonitor to FcmTopicManager, which republishes topics
 * only when the derived country has changed. FcmTopicManager registers it in start() and removes
 * it in stop().
 */
package com.opera.max.fcm.impl;

import android.net.NetworkInfo;

import com.opera.max.web.ConnectivityMonitor;

public final class ConnectivityListener implements ConnectivityMonitor.NetworkListener {
    public final FcmTopicManager topicManager;

    public ConnectivityListener(final FcmTopicManager topicManager) {
        this.topicManager = topicManager;
    }

    @Override
    public final void onNetworkChanged(final NetworkInfo networkInfo) {
        FcmTopicManager.onConnectivityChanged(topicManager, networkInfo);
    }
}
