package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.UltraAppOverlayActivity;

/**
 * Routes clicks to UltraAppOverlayActivity.handleClick, which is separate from its close handler.
 */
public final class OverlayClickListener implements View.OnClickListener {
    public final UltraAppOverlayActivity activity;

    public OverlayClickListener(UltraAppOverlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        UltraAppOverlayActivity.handleClick(activity, view);
    }
}
