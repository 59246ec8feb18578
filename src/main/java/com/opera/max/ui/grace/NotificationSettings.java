/*
 * Chooses which screen opens for notification settings and passes the requested setting section
 * along in an Intent extra. A flag read at class load selects the route: SettingsActivity when the
 * flag is off or the caller forces it, otherwise an intent from BoostNotificationManager with the
 * type attached.
 */
package com.opera.max.ui.grace;

import android.content.Context;
import android.content.Intent;

import com.opera.max.util.FeatureFlags;
import com.opera.max.web.BoostNotificationManager;

public abstract class NotificationSettings {
    /**
     * Captured once at class initialization, so later flag changes do not affect isEnabled or the
     * routing.
     */
    private static boolean enabled = FeatureFlags.getInstance().isEnabled();

    public enum NotificationSettingType {
        MasterNotification,
        BackgroundDataAlerts,
        MobileSavings,
        WiFiSavings;

        /**
         * Falls back to the given default when the intent is null or lacks the extra; for example,
         * fromIntent(null, WiFiSavings) returns WiFiSavings.
         */
        public static NotificationSettingType fromIntent(Intent intent, NotificationSettingType notificationSettingType) {
            if (intent != null) {
                NotificationSettingType fromExtra = (NotificationSettingType) intent.getSerializableExtra("com.opera.max.ui.grace.SettingType.value");
                if (fromExtra != null) {
                    return fromExtra;
                }
            }
            return notificationSettingType;
        }

        /**
         * Writes under the same key that fromIntent reads, so the value round-trips; a null intent
         * is ignored.
         */
        public void putInto(Intent intent) {
            if (intent != null) {
                intent.putExtra("com.opera.max.ui.grace.SettingType.value", this);
            }
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void openDefaultSettings(Context context) {
        openSettingsPage(context, null, false);
    }

    public static void openSettingsPage(Context context, NotificationSettingType notificationSettingType, boolean forceSettingsActivity) {
        // The force flag wins over the feature flag: enabled true with force true still opens
        // SettingsActivity.
        if (!enabled || forceSettingsActivity) {
            SettingsActivity.start(context, notificationSettingType);
            return;
        }
        Intent intentForCode = BoostNotificationManager.getIntentForCode(context, 16);
        if (notificationSettingType != null) {
            notificationSettingType.putInto(intentForCode);
        }
        context.startActivity(intentForCode);
    }
}
