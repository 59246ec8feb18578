/*
 * Bridges WebWhitelistManager to SavingsMasterNotification. The listener stores only the
 * notification, which stays reachable while the listener is registered.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.WebWhitelistManager;

/**
 * Whitelist changes trigger onWhitelistChanged; the callback carries no data to forward.
 */
public final class SavingsWhitelistListener implements WebWhitelistManager.ChangeListener {
    public final SavingsMasterNotification notification;

    public SavingsWhitelistListener(SavingsMasterNotification instance) {
        notification = instance;
    }


    @Override
    public final void onChanged() {
        SavingsMasterNotification.onWhitelistChanged(notification);
    }
}
