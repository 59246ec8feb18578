/*
 * Connects NotificationHelper.Callback to the static SavingsMasterNotification entry point. The
 * notification reference is fixed at construction, so each callback targets the same instance.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.NotificationHelper;

/**
 * Notification actions make the held notification run onNotificationSettingsChanged, with no arguments
 * forwarded.
 */
public final class SavingsNotificationHelperListener implements NotificationHelper.Callback {
    public final SavingsMasterNotification notification;

    public SavingsNotificationHelperListener(SavingsMasterNotification instance) {
        notification = instance;
    }

    @Override
    public final void onCallback() {
        SavingsMasterNotification.onNotificationSettingsChanged(notification);
    }
}
