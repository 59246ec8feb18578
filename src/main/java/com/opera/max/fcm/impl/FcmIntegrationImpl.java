package com.opera.max.fcm.impl;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * The FCM side of token deletion: fetchToken() asks FCM to delete this device's token.
 */
final class FcmIntegrationImpl {
    private FcmIntegrationImpl() {
    }

    static Task<Void> fetchToken() {
        return FirebaseMessaging.getInstance().deleteToken();
    }
}
