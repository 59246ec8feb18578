/*
 * Click listener that forwards the clicked view and the held splash activity to
 * UltraAppSplashActivity.runOnStartClicked. UltraSplashClickHandlerB does the same for
 * runOnContinueClicked.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.UltraAppSplashActivity;

public final class UltraSplashClickHandler implements View.OnClickListener {
    public final UltraAppSplashActivity splashActivity;

    public UltraSplashClickHandler(UltraAppSplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public final void onClick(View view) {
        UltraAppSplashActivity.runOnStartClicked(splashActivity, view);
    }
}
