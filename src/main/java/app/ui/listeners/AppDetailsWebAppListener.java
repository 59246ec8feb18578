/*
 * Bridges WebAppManager usage notifications to AppDetailsCard2, calling its static
 * refreshAutoplayCard with the stored card whenever onUsageChanged fires.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.AppDetailsCard2;
import com.opera.max.webapps.WebAppManager;

public final class AppDetailsWebAppListener implements WebAppManager.UsageListener {
    public final AppDetailsCard2 card;

    public AppDetailsWebAppListener(AppDetailsCard2 card2) {
        this.card = card2;
    }

    @Override
    public final void onUsageChanged() {
        AppDetailsCard2.refreshAutoplayCard(card);
    }
}
