package com.opera.max.web;

import android.app.PendingIntent;
import android.content.Context;
import android.text.SpannableStringBuilder;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.cards.SubscriptionTextUtils;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import resources.DrawableRes;

/**
 * The promo notifications that SeldeVoNotifier hands on: removing a posted one, and the plain
 * notification of a promo without its own layout (the sunset notice), which opens the sunset
 * screen.
 */
final class NotificationUtils {
    private NotificationUtils() {
    }

    /**
     * Cancels the notification of type when it is one of the types that the caller posts.
     */
    static void dismissAll(NotificationScheduler.PromoType type, NotificationScheduler.PromoType[] types) {
        for (NotificationScheduler.PromoType posted : types) {
            if (posted == type) {
                NotificationHelper.getInstance().cancel(type.getNotificationId());
                return;
            }
        }
    }

    /**
     * test makes the tap take the debug path, which opens the screen without counting the promo
     * as opened.
     */
    static void showDefault(NotificationScheduler.PromoType type, boolean test) {
        Context context = BoostApplication.getAppContext();
        SpannableStringBuilder title = new SpannableStringBuilder(context.getString(ResourceIds.sunset_card_title));
        SubscriptionTextUtils.appendFormattedDate(title, "%s");
        String text = context.getString(ResourceIds.sunsetMessageDefault);
        PendingIntent onClick = NotificationHelper.NotificationReceiver.maxSunsetContentIntent(context, test);
        NotificationHelper.getInstance().showNotification(BoostNotificationManager.ChannelType.SeldeVo, null,
                type.getNotificationId(), false, null, ColorRes.seldeVoColor, DrawableRes.ic_notification_default, null,
                title, text, onClick, null, null, null, null, true, text);
    }
}
