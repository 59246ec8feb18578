package compat;

import android.app.NotificationChannel;

/**
 * Whether a notification channel shows a badge on the launcher icon.
 */
public final class ChannelBadges {
    private ChannelBadges() {
    }

    public static void setShowBadge(NotificationChannel channel, boolean show) {
        channel.setShowBadge(show);
    }
}
