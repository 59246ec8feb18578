/*
 * Adapts CardDismissStore's screen-state callback to AppDetailsCard2: each state change calls the
 * static refreshPacingVisibility with the card captured at construction.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.AppDetailsCard2;
import com.opera.max.web.CardDismissStore;

public final class AppDetailsCardHideListener implements CardDismissStore.ScreenStateListener {
    public final AppDetailsCard2 card;

    public AppDetailsCardHideListener(AppDetailsCard2 card2) {
        this.card = card2;
    }

    @Override
    public final void onStateChanged() {
        AppDetailsCard2.refreshPacingVisibility(card);
    }
}
