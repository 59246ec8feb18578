package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.UsageAccessOverlayActivity;

/**
 * Sends clicks to UsageAccessOverlayActivity.onButtonClicked; the activity stays reachable for as
 * long as this listener does.
 */
public final class UsageAccessOverlayClickListener implements View.OnClickListener {
    public final UsageAccessOverlayActivity usageOverlay;

    public UsageAccessOverlayClickListener(UsageAccessOverlayActivity usageOverlay) {
        this.usageOverlay = usageOverlay;
    }

    @Override
    public void onClick(View view) {
        UsageAccessOverlayActivity.onButtonClicked(usageOverlay, view);
    }
}
