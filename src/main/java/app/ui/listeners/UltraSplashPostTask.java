/*
 * Runnable that calls UltraAppSplashActivity.runShowActionButton with the held activity, so that
 * step can be posted to run later.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.UltraAppSplashActivity;

public final class UltraSplashPostTask implements Runnable {
    public final UltraAppSplashActivity splashActivity;

    public UltraSplashPostTask(UltraAppSplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public final void run() {
        UltraAppSplashActivity.runShowActionButton(splashActivity);
    }
}
