package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.TetheringManager;

/**
 * On every tethering change, calls SavingsMasterNotification.onTetheringChanged for the held
 * notification, keeping it reachable while registered.
 */
public final class SavingsTetheringListener implements TetheringManager.TetherListener {
    public final SavingsMasterNotification savingsNotification;

    public SavingsTetheringListener(SavingsMasterNotification notification) {
        this.savingsNotification = notification;
    }

    @Override
    public void onChanged() {
        SavingsMasterNotification.onTetheringChanged(savingsNotification);
    }
}
