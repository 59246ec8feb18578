/*
 * Shows and cancels one notification under a fixed id. showNotification posts it with a tap intent
 * that opens DialogPreinstallDiscovery, and check cancels it. Both do nothing when the
 * notification service is unavailable.
 */
package com.opera.max;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.opera.max.global.R;
import com.opera.max.ui.v2.dialogs.DialogPreinstallDiscovery;
import com.opera.max.web.BoostNotificationManager;

import android.content.Intent;

import app.ui.BitUtils;

/**
 * Helps the user find the preinstalled app: a notification that opens the discovery dialog,
 * which goes once the user has opened the app.
 */
public final class PreinstallDiscovery {

    /**
     * Used both as the notification id and as the PendingIntent request code, so a repost replaces
     * the earlier notification and check's cancel targets the same one.
     */
    private static final int NOTIFICATION_ID = 60;

    private PreinstallDiscovery() {
    }

    /** The user has opened the app: the discovery notification is no longer needed. */
    public static void check(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    public static void showNotification(Context context) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a context that may
        // not be an activity.
        Intent intent = new Intent(context, DialogPreinstallDiscovery.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, BitUtils.updateFlags);
        // ensureChannel runs before the builder is made, so the channel id passed to it names an
        // existing channel.
        String channel = BoostNotificationManager.ensureChannel(BoostNotificationManager.ChannelType.GenericChannel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification_logo)
                .setContentTitle(context.getString(R.string.v2_preinstall_discovery_notification_title))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, builder.build());
        }
    }
}
