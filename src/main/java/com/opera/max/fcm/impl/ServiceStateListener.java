/*
 * Forwards telephony service-state changes to FcmTopicManager, which rereads the country and
 * republishes topics if it changed. start() and stop() switch the listening on and off.
 */
package com.opera.max.fcm.impl;

import android.telephony.ServiceState;

import com.opera.max.util.ServiceStateMonitor;

public final class ServiceStateListener implements ServiceStateMonitor.ServiceStateListener {
    public final FcmTopicManager topicManager;

    public ServiceStateListener(final FcmTopicManager topicManager) {
        this.topicManager = topicManager;
    }

    @Override
    public final void onServiceStateChanged(final ServiceState serviceState) {
        FcmTopicManager.onServiceStateChanged(topicManager, serviceState);
    }
}
