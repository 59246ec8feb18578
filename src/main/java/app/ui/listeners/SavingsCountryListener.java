/*
 * Bridges CountryManager to SavingsMasterNotification and stores nothing but the notification.
 * Holding that reference keeps the notification reachable for as long as this listener stays
 * registered.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.CountryManager;

/**
 * Country changes trigger onCountryChanged on the notification supplied at construction time.
 */
public final class SavingsCountryListener implements CountryManager.CountryListener {
    public final SavingsMasterNotification notification;

    public SavingsCountryListener(SavingsMasterNotification instance) {
        notification = instance;
    }

    @Override
    public final void onCountryChanged() {
        SavingsMasterNotification.onCountryChanged(notification);
    }
}
