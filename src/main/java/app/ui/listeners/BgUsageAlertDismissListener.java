/*
 * Forwards each view click to BgUsageAlertCard.onPrimaryClick, passing the card held since
 * construction and the clicked view.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.BgUsageAlertCard;

public final class BgUsageAlertDismissListener implements View.OnClickListener {
    public final BgUsageAlertCard bgAlertCard;

    public BgUsageAlertDismissListener(BgUsageAlertCard bgAlertCard) {
        this.bgAlertCard = bgAlertCard;
    }

    @Override
    public void onClick(View view) {
        BgUsageAlertCard.onPrimaryClick(bgAlertCard, view);
    }
}
