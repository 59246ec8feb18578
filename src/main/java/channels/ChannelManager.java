package channels;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Registers a notification channel with the system (again registering only updates it).
 */
public final class ChannelManager {
    private ChannelManager() {
    }

    public static void register(NotificationManager manager, NotificationChannel channel) {
        manager.createNotificationChannel(channel);
    }
}
