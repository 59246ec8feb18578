package compat;

import android.app.NotificationChannel;

/**
 * The importance the user left a notification channel at.
 */
public final class ChannelImportance {
    private ChannelImportance() {
    }

    public static int importanceOf(NotificationChannel channel) {
        return channel.getImportance();
    }
}
