/*
 * Badge changes call SavingsMasterNotification.refreshOnBatteryChange for the held notification;
 * the callback has no arguments, so nothing about the badge is passed along.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.webapps.WebAppBadges;

public final class SavingsNotificationBadgeListener implements WebAppBadges.WebAppBadgeListener {
    public final SavingsMasterNotification notification;

    public SavingsNotificationBadgeListener(SavingsMasterNotification instance) {
        notification = instance;
    }


    @Override
    public final void onBadgeChanged() {
        SavingsMasterNotification.refreshOnBatteryChange(notification);
    }
}
