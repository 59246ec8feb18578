/*
 * Settings changes from SettingsManager call SavingsMasterNotification.resetOnUptimeChange for the
 * held notification; the callback has no arguments, so nothing else is forwarded.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.web.SettingsManager;

public final class SavingsNotificationSettingsListener implements SettingsManager.SettingsListener {
    public final SavingsMasterNotification notification;

    public SavingsNotificationSettingsListener(SavingsMasterNotification instance) {
        notification = instance;
    }

    @Override
    public final void onChanged() {
        SavingsMasterNotification.resetOnUptimeChange(notification);
    }
}
