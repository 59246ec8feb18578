/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), under the names
 * that the app's code calls. The messaging service is never reached: no message or token arrives
 * from outside, topic changes stay on this device, and deleting the token fails.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Takes each intent that starts it through g(): a message intent becomes r(RemoteMessage), a new
 * token t(String).
 */
public abstract class FirebaseMessagingService extends Service {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        g(intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Handles one intent; true when it was taken. */
    public boolean g(Intent intent) {
        if (intent == null)
            return false;
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            r(new RemoteMessage(intent.getExtras()));
            return true;
        }
        if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
            t(intent.getStringExtra("token"));
            return true;
        }
        return false;
    }

    /** A message arrived. */
    public void r(RemoteMessage message) {
    }

    /** A new token was made. */
    public void t(String token) {
    }
}
