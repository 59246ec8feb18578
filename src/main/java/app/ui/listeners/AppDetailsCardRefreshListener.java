/*
 * Adapts AppWebRestrictions change notifications to AppDetailsCard2: every onChanged calls the
 * static refreshPacingCard for the card given to the constructor.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.AppDetailsCard2;
import com.opera.max.web.AppWebRestrictions;

public final class AppDetailsCardRefreshListener implements AppWebRestrictions.ChangeListener {
    public final AppDetailsCard2 card;

    public AppDetailsCardRefreshListener(AppDetailsCard2 card2) {
        this.card = card2;
    }

    @Override
    public final void onChanged() {
        AppDetailsCard2.refreshPacingCard(card);
    }
}
