/*
 * Stand-in for Firebase Installations (com.google.firebase:firebase-installations), under the
 * names that the app's code calls. The installations service is never reached, so deleting the
 * installation fails.
 */
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public final class c_2 {
    private static c_2 instance;

    private c_2() {
    }

    /** The one instance. */
    public static synchronized c_2 s() {
        if (instance == null)
            instance = new c_2();
        return instance;
    }

    /** Deletes this installation and its tokens. */
    public Task<Void> j() {
        return Tasks.forException(new IOException("Firebase installations service not reached"));
    }
}
