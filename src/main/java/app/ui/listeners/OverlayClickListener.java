/*
 * Click adapter for UltraAppOverlayActivity: onClick passes the stored activity and the clicked
 * view to the static callCloseClicked, whichever view it is attached to.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.UltraAppOverlayActivity;

/**
 * Routes background clicks to UltraAppOverlayActivity.callCloseClicked.
 */
public final class OverlayClickListener implements View.OnClickListener {
    public final UltraAppOverlayActivity activity;

    public OverlayClickListener(UltraAppOverlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        UltraAppOverlayActivity.callCloseClicked(activity, view);
    }
}
