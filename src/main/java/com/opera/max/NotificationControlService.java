package com.opera.max;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.opera.max.global.R;
import com.opera.max.web.BoostNotificationManager;

/**
 * Takes away the savings notification (id 4) where the boost service's foreground notification
 * is that same one: it takes the id into its own foreground, leaves the foreground removing it,
 * and stops.
 */
public class NotificationControlService extends Service {
    private static final int NOTIFICATION_ID = 4;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String channel = BoostNotificationManager.ensureChannel(BoostNotificationManager.ChannelType.GenericChannel);
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_notification_logo)
                .build());
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
