/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), under the names
 * that the app's code calls. The messaging service is never reached: no message or token arrives
 * from outside, topic changes stay on this device, and deleting the token fails.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

public final class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final Set<String> topics = new LinkedHashSet<>();

    private FirebaseMessaging() {
    }

    /** The one instance. */
    public static synchronized FirebaseMessaging o() {
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    /** Subscribes to a topic. */
    public synchronized void I(String topic) {
        topics.add(topic);
    }

    /** Unsubscribes from a topic. */
    public synchronized void L(String topic) {
        topics.remove(topic);
    }

    /** Deleting the token needs the service, which is not reached. */
    public Task<Void> deleteToken() {
        return Tasks.forException(new IOException("Firebase messaging service not reached"));
    }
}
