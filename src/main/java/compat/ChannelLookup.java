package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * A registered notification channel by id; null when there is none.
 */
public final class ChannelLookup {
    private ChannelLookup() {
    }

    public static NotificationChannel findChannel(NotificationManager manager, String id) {
        return manager.getNotificationChannel(id);
    }
}
