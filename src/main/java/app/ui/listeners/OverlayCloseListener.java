package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.UltraAppOverlayActivity;

/**
 * Routes clicks to UltraAppOverlayActivity.handleClose, which is separate from its click handler.
 */
public final class OverlayCloseListener implements View.OnClickListener {
    public final UltraAppOverlayActivity activity;

    public OverlayCloseListener(UltraAppOverlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        UltraAppOverlayActivity.handleClose(activity, view);
    }
}
