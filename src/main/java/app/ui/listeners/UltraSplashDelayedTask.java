/*
 * Runnable that calls UltraAppSplashActivity.runShowProgressIndicator with the held activity, so
 * that step can be posted or delayed.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.UltraAppSplashActivity;

public final class UltraSplashDelayedTask implements Runnable {
    public final UltraAppSplashActivity splashActivity;

    public UltraSplashDelayedTask(UltraAppSplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public final void run() {
        UltraAppSplashActivity.runShowProgressIndicator(splashActivity);
    }
}
