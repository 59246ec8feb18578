/*
 * Whitelist changes from WebWhitelistManager call SavingsMasterNotification.refreshOnUsageChange
 * for the held notification; the callback has no arguments, so nothing else is forwarded.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.WebWhitelistManager;

public final class SavingsNotificationWhitelistListener implements WebWhitelistManager.ChangeListener {
    public final SavingsMasterNotification notification;

    public SavingsNotificationWhitelistListener(SavingsMasterNotification instance) {
        notification = instance;
    }


    @Override
    public final void onChanged() {
        SavingsMasterNotification.refreshOnUsageChange(notification);
    }
}
