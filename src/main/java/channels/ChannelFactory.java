/*
 * Builds a notification channel object without registering it; ChannelManager.register hands it to
 * the system.
 */
package channels;

import android.app.NotificationChannel;

/**
 * Makes the app's notification channels.
 */
public final class ChannelFactory {
    private ChannelFactory() {
    }

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
