/*
 * Click listener that forwards the clicked view and the held splash activity to
 * UltraAppSplashActivity.runOnContinueClicked. It is the counterpart of UltraSplashClickHandler's
 * start click.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.UltraAppSplashActivity;

public final class UltraSplashClickHandlerB implements View.OnClickListener {
    public final UltraAppSplashActivity splashActivity;

    public UltraSplashClickHandlerB(UltraAppSplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public final void onClick(View view) {
        UltraAppSplashActivity.runOnContinueClicked(splashActivity, view);
    }
}
