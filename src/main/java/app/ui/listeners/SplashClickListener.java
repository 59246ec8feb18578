/*
 * Forwards each click, with the clicked view, to the static UltraAppSplashActivity.handleClick for
 * the activity captured at construction.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.UltraAppSplashActivity;

public final class SplashClickListener implements View.OnClickListener {
    public final UltraAppSplashActivity activity;

    public SplashClickListener(UltraAppSplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        UltraAppSplashActivity.handleClick(activity, view);
    }
}
