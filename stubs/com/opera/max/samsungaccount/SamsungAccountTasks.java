/*
 * Stand-in for the Samsung account service (the account app on the device and its server), of
 * what the app calls. The service is never reached: the account state stays unknown, no token
 * fetch starts, and a user info fetch or an auth code exchange brings back nothing.
 */
package com.opera.max.samsungaccount;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.seldevo.VpnManager;

final class SamsungAccountTasks {
    private SamsungAccountTasks() {
    }

    static void debugLog(String message) {
        Log.d("SaClient", message);
    }

    static final class UserInfoFetchTask {
        interface Listener {
            void onUserInfoFetched(UserInfoFetchTask task, VpnManager.UserInfo userInfo);
        }

        static final class Params {
            Params(String clientId, String refreshToken, String userId) {
            }
        }

        private final Listener listener;

        UserInfoFetchTask(String url, Params params, Listener listener) {
            this.listener = listener;
        }

        /** The server is not reached: the listener hears, on the main thread, of no user info. */
        void execute() {
            new Handler(Looper.getMainLooper()).post(() -> listener.onUserInfoFetched(this, null));
        }
    }

    static final class IdTokenFetchTask {
        interface Listener {
            void onIdTokenFetched(String idToken);
        }

        private final Listener listener;

        IdTokenFetchTask(String clientId, String authCode, Listener listener) {
            this.listener = listener;
        }

        /** The server is not reached: the listener hears, on the main thread, of no ID token. */
        void execute() {
            new Handler(Looper.getMainLooper()).post(() -> listener.onIdTokenFetched(null));
        }
    }
}
