/*
 * Stand-in for the Samsung account service (the account app on the device and its server), of
 * what the app calls. The service is never reached: the account state stays unknown, no token
 * fetch starts, and a user info fetch brings back nothing.
 */
package com.opera.max.samsungaccount;

final class AccessTokenFetcher {
    private AccessTokenFetcher() {
    }

    static final class Worker {
        /** True when a fetch started; the service is not reached, so none does. */
        boolean fetch(String accountToken, SamsungAccountClient.Callback callback) {
            return false;
        }
    }
}
