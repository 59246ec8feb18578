/*
 * Click adapter for UltraAppOverlayActivity whose onClick calls the static callTryClicked with the
 * activity captured at construction and the clicked view.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.UltraAppOverlayActivity;

/**
 * Routes try-button clicks to UltraAppOverlayActivity.callTryClicked.
 */
public final class OverlayCloseListener implements View.OnClickListener {
    public final UltraAppOverlayActivity activity;

    public OverlayCloseListener(UltraAppOverlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        UltraAppOverlayActivity.callTryClicked(activity, view);
    }
}
