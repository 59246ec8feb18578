/*
 * Runnable that captures a splash activity and a boolean at construction and passes both to
 * UltraAppSplashActivity.runSlideIconIn when run.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.UltraAppSplashActivity;

public final class UltraSplashRefreshTask implements Runnable {
    public final UltraAppSplashActivity splashActivity;
    /**
     * Passed through unchanged as runSlideIconIn's second argument.
     */
    public final boolean flag;

    public UltraSplashRefreshTask(UltraAppSplashActivity splashActivity, boolean flag) {
        this.splashActivity = splashActivity;
        this.flag = flag;
    }

    @Override
    public final void run() {
        UltraAppSplashActivity.runSlideIconIn(splashActivity, flag);
    }
}
