/*
 * Posted by FcmService.onNewToken; runs the token-refresh logging on the main thread.
 */
package com.opera.max.fcm.impl;

public final class TokenRefreshRunnable implements Runnable {
    @Override
    public final void run() {
        FcmService.dispatchTokenRefresh();
    }
}
