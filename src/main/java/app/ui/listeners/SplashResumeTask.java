/*
 * Runnable that, when run, calls the static UltraAppSplashActivity.runResume for the activity
 * passed to its constructor.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.UltraAppSplashActivity;

public final class SplashResumeTask implements Runnable {
    public final UltraAppSplashActivity activity;

    public SplashResumeTask(UltraAppSplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        UltraAppSplashActivity.runResume(activity);
    }
}
