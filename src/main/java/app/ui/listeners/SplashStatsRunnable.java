/*
 * Each run passes the stats view and its ViewPropertyAnimator, both fixed at construction, to
 * UltraAppSplashStatsView.onAnimationEnd, so that call can be scheduled as a Runnable.
 */
package app.ui.listeners;

import android.view.ViewPropertyAnimator;

import com.opera.max.ui.dashboard.UltraAppSplashStatsView;

public final class SplashStatsRunnable implements Runnable {
    public final UltraAppSplashStatsView splashStatsView;
    public final ViewPropertyAnimator splashAnimator;

    public SplashStatsRunnable(UltraAppSplashStatsView view, ViewPropertyAnimator animator) {
        splashStatsView = view;
        splashAnimator = animator;
    }

    @Override
    public void run() {
        UltraAppSplashStatsView.onAnimationEnd(splashStatsView, splashAnimator);
    }
}
