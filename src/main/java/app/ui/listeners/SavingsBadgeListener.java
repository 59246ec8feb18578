package app.ui.listeners;

import com.opera.max.ui.dashboard.SavingsMasterNotification;
import com.opera.max.webapps.WebAppBadges;

/**
 * Badge changes call onWebAppBadgesChanged on the held notification; no badge data is passed
 * along.
 */
public final class SavingsBadgeListener implements WebAppBadges.BadgeListener {
    public final SavingsMasterNotification notification;

    public SavingsBadgeListener(SavingsMasterNotification instance) {
        notification = instance;
    }


    @Override
    public final void onBadgesChanged() {
        SavingsMasterNotification.onWebAppBadgesChanged(notification);
    }
}
