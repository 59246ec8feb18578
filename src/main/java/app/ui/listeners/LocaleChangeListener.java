package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.LocaleUtils;

/**
 * On every locale change, calls SavingsMasterNotification.onLocaleChanged for the held
 * notification, keeping it reachable while registered.
 */
public final class LocaleChangeListener implements LocaleUtils.LocaleListener {
    public final SavingsMasterNotification savingsNotification;

    public LocaleChangeListener(SavingsMasterNotification notification) {
        this.savingsNotification = notification;
    }

    @Override
    public void onLocaleChanged() {
        SavingsMasterNotification.onLocaleChanged(savingsNotification);
    }
}
