/*
 * Captures what the lock screen shows for one status bar notification, at construction time: its
 * identity, tinted small icon, app label, time, text and tap intent. The caller passes in the
 * title and text. They are replaced by a fixed placeholder title with no text or sub text when the
 * notification's own visibility and the lock screen setting together call for hiding.
 */
package com.opera.max.ui.lockscreen;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.service.notification.StatusBarNotification;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.opera.max.util.FeatureFlags;

import res.Colors;
import res.Strings;

import com.opera.max.web.NotificationListenerManager;

public class NotificationInfo {
    public final String packageName;
    public final int notificationId;
    public final String tag;
    public final String key;
    public final Drawable icon;
    final String appLabel;
    public final CharSequence title;
    public final CharSequence text;
    public final String subText;
    final PendingIntent contentIntent;
    public final int accentColor;
    public final long postTime;
    public final int flags;

    /**
     * All fields are final, so a changed notification needs a new instance. The accent color is
     * loaded first because loadIcon tints with it.
     */
    NotificationInfo(Context context, StatusBarNotification sbn, CharSequence title, CharSequence text, NotificationListenerManager.LockScreenVisibility visibility) {
        packageName = sbn.getPackageName();
        key = sbn.getKey();
        tag = sbn.getTag();
        notificationId = sbn.getId();

        this.accentColor = loadAccentColor(context, sbn);
        this.icon = loadIcon(context, sbn, accentColor);
        this.appLabel = loadAppLabel(context, sbn);

        // Uses the notification's when timestamp, not the time the status bar received it.
        postTime = sbn.getNotification().when;

        CharSequence subTextSeq = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
        String subText = subTextSeq != null ? subTextSeq.toString() : null;

        // The sub text is read before this check but kept only when the content is shown.
        if (isHidden(sbn.getNotification(), visibility)) {
            this.title = context.getResources().getString(Strings.notificationContentHidden);
            this.subText = null;
            this.text = null;
        } else {
            this.subText = subText;
            this.title = title;
            this.text = text;
        }

        contentIntent = sbn.getNotification().contentIntent;

        flags = sbn.getNotification().flags;
    }

    /**
     * Returns null when the posting package can no longer be found.
     */
    private String loadAppLabel(Context context, StatusBarNotification sbn) {
        String name = null;
        try {
            String packageName = sbn.getPackageName();
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            name = context.getPackageManager().getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing
        }
        return name;
    }

    /**
     * Always the app's own notificationIconTint color, so every notification's icon gets the same
     * tint.
     */
    private int loadAccentColor(Context context, StatusBarNotification sbn) {
        int accentColor = ContextCompat.getColor(context, Colors.notificationIconTint);

        return accentColor;
    }

    /**
     * Prefers the notification's Icon when the feature flag allows it, and mutates it before
     * tinting so the tint does not spread to other users of the same drawable state. Otherwise it
     * loads the EXTRA_SMALL_ICON resource id from the posting app's resources. It returns null
     * when neither path gives a drawable.
     */
    private Drawable loadIcon(Context context, StatusBarNotification sbn, int accentColor) {
        Drawable icon = null;

        if (FeatureFlags.hasIconApi) {
            try {
                Icon i = sbn.getNotification().getSmallIcon();
                if (i != null) {
                    Drawable loaded;
                    loaded = i.loadDrawable(context);
                    if (loaded != null) {
                        loaded.mutate();
                        loaded.setTint(accentColor);
                        return loaded;
                    }
                }
            } catch (Exception e) {
                // Do nothing
            }
        }

        int resId = sbn.getNotification().extras.getInt(Notification.EXTRA_SMALL_ICON);
        if (resId != 0) {
            try {
                PackageManager pm = context.getPackageManager();
                Resources r = pm.getResourcesForApplication(sbn.getPackageName());
                Drawable loaded = ResourcesCompat.getDrawable(r, resId, null);
                if (loaded != null) {
                    loaded.setTint(accentColor);
                }
                icon = loaded;
            } catch (Throwable e) {
                // Do nothing
            }
        }

        return icon;
    }

    // Whether the notification content must be hidden on the lock screen
    private static boolean isHidden(Notification n, NotificationListenerManager.LockScreenVisibility visibility) {
        int privateVisibility = n.visibility;

        // PRIVATE content is hidden when the setting hides private content, and SECRET content
        // when it hides any content; PUBLIC and any other value are never hidden.
        switch (privateVisibility) {
            case Notification.VISIBILITY_PRIVATE:
                return visibility.hidesPrivateContent();
            case Notification.VISIBILITY_SECRET:
                return visibility.hidesAnyContent();
            default:
                return false;
        }
    }

    /**
     * True when FLAG_ONGOING_EVENT is set among the flags copied from the notification.
     */
    boolean isOngoing() {
        return (this.flags & Notification.FLAG_ONGOING_EVENT) == Notification.FLAG_ONGOING_EVENT;
    }
}
