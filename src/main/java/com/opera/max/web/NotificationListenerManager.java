package com.opera.max.web;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;

import com.opera.max.BoostApplication;
import app.ui.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's notifications as the app's notification listener sees them, for the lock screen.
 * The listener runs only once the user grants notification access in the system settings.
 */
public class NotificationListenerManager {

    /** What the system lets the lock screen show of notifications. */
    public enum LockScreenVisibility {
        /** No secure lock: every notification shows in full. */
        ALL_VISIBLE,
        /** Secure lock showing all content: only secret notifications are hidden. */
        SECRET_HIDDEN,
        /** Secure lock hiding sensitive content: private notifications show without content. */
        PRIVATE_HIDDEN,
        /** The lock screen shows no notifications. */
        ALL_HIDDEN;

        public boolean hidesAnyContent() {
            return this != ALL_VISIBLE;
        }

        public boolean hidesPrivateContent() {
            return this == PRIVATE_HIDDEN || this == ALL_HIDDEN;
        }
    }

    public interface NotificationCallback {
        void onNotificationsChanged();
    }

    /** The system binds it once access is granted; it must be declared in the manifest. */
    public static class ListenerService extends NotificationListenerService {
        @Override
        public void onListenerConnected() {
            getInstance().setService(this);
        }

        @Override
        public void onListenerDisconnected() {
            getInstance().setService(null);
        }

        @Override
        public void onNotificationPosted(StatusBarNotification sbn) {
            getInstance().notifyCallbacks();
        }

        @Override
        public void onNotificationRemoved(StatusBarNotification sbn) {
            getInstance().notifyCallbacks();
        }
    }

    private static NotificationListenerManager instance;

    private final List<NotificationCallback> callbacks = new ArrayList<>();
    private ListenerService service;

    public static synchronized NotificationListenerManager getInstance() {
        if (instance == null) {
            instance = new NotificationListenerManager();
        }
        return instance;
    }

    /** Read from the system's lock screen settings; unreadable settings count as shown. */
    public static LockScreenVisibility getLockScreenVisibility(Context context) {
        ContentResolver resolver = context.getContentResolver();
        if (readSecure(resolver, "lock_screen_show_notifications") == 0) {
            return LockScreenVisibility.ALL_HIDDEN;
        }
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguard == null || !keyguard.isKeyguardSecure()) {
            return LockScreenVisibility.ALL_VISIBLE;
        }
        return readSecure(resolver, "lock_screen_allow_private_notifications") == 0
                ? LockScreenVisibility.PRIVATE_HIDDEN : LockScreenVisibility.SECRET_HIDDEN;
    }

    private static int readSecure(ContentResolver resolver, String name) {
        try {
            return Settings.Secure.getInt(resolver, name, 1);
        } catch (RuntimeException e) {
            return 1;
        }
    }

    /** Low-RAM devices give no app notification access. */
    public static boolean isSupported() {
        ActivityManager am = (ActivityManager) BoostApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && !am.isLowRamDevice();
    }

    public static boolean isAccessGranted(Context context) {
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    /** The system screen where the user grants notification access. */
    public static Intent createSettingsIntent() {
        return new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private synchronized void setService(ListenerService service) {
        this.service = service;
    }

    private synchronized ListenerService getService() {
        return service;
    }

    public synchronized void addCallback(NotificationCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void removeCallback(NotificationCallback callback) {
        callbacks.remove(callback);
    }

    private void notifyCallbacks() {
        List<NotificationCallback> copy;
        synchronized (this) {
            copy = new ArrayList<>(callbacks);
        }
        for (NotificationCallback callback : copy) {
            callback.onNotificationsChanged();
        }
    }

    /** Empty while the listener is not connected. */
    public List<StatusBarNotification> getActiveNotifications() {
        ListenerService listener = getService();
        if (listener != null) {
            try {
                StatusBarNotification[] active = listener.getActiveNotifications();
                if (active != null) {
                    return new ArrayList<>(Arrays.asList(active));
                }
            } catch (RuntimeException e) {
                // the listener was unbound meanwhile
            }
        }
        return new ArrayList<>();
    }

    public void cancelNotification(String key) {
        ListenerService listener = getService();
        if (listener != null) {
            try {
                listener.cancelNotification(key);
            } catch (RuntimeException e) {
                // the listener was unbound meanwhile
            }
        }
    }

    /** For a notification known without its key: the active one with this package, tag and id. */
    public void cancelNotificationWithTag(String packageName, String tag, int id) {
        for (StatusBarNotification sbn : getActiveNotifications()) {
            if (sbn.getId() == id && StringUtils.equals(sbn.getPackageName(), packageName) && StringUtils.equals(sbn.getTag(), tag)) {
                cancelNotification(sbn.getKey());
            }
        }
    }
}
