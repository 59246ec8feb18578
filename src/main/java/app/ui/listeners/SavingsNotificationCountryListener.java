/*
 * Country changes from CountryManager call SavingsMasterNotification.refreshOnLocaleChange for the
 * held notification; the callback has no arguments, so no country data is forwarded.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.CountryManager;

public final class SavingsNotificationCountryListener implements CountryManager.CountryListener {
    public final SavingsMasterNotification notification;

    public SavingsNotificationCountryListener(SavingsMasterNotification instance) {
        notification = instance;
    }

    @Override
    public final void onCountryChanged() {
        SavingsMasterNotification.refreshOnLocaleChange(notification);
    }
}
