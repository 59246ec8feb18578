/*
 * Carries one received FCM message to the main thread: FcmService.onMessageReceived posts it, and
 * run hands the notification and data back to the service for processing.
 */
package com.opera.max.fcm.impl;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class MessageRunnable implements Runnable {
    public final FcmService service;
    public final RemoteMessage.Notification notification;
    public final Map data;

    public MessageRunnable(FcmService service, RemoteMessage.Notification notification, Map data) {
        this.service = service;
        this.notification = notification;
        this.data = data;
    }

    @Override
    public final void run() {
        FcmService.dispatchMessage(service, notification, data);
    }
}
