/*
 * Builds and posts the notification for one promo type through
 * NotificationHelper.showNotification. ShouldUpgradeFromDeluxe, MigrateFromDeluxePlus, VpnDiscount
 * and NewVpnPlans each get their own title, text, color, icon, and click and cancel intents from
 * resources and plan data. MaxSunset, the only other type, goes to NotificationUtils.showDefault.
 * When no offer or plan exists, the test flag puts in a default one so something is still shown;
 * otherwise a missing offer or an empty plan list posts nothing.
 */
package com.opera.max.web;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableStringBuilder;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.UiUtils;

import app.ui.StringUtils;
import app.resources.ColorRes;
import resources.DrawableRes;
import app.resources.ResourceIds;
import app.seldevo.PaymentsManager;
import app.seldevo.PlanUtils;
import app.seldevo.PurchaseDialogs;

import java.util.Collections;
import java.util.List;

public abstract class SeldeVoNotifier {
    /**
     * All five promo types, passed to NotificationUtils.dismissAll along with the type being
     * dismissed.
     */
    private static final NotificationScheduler.PromoType[] PLAN_TYPES = new NotificationScheduler.PromoType[] {
            NotificationScheduler.PromoType.ShouldUpgradeFromDeluxe,
            NotificationScheduler.PromoType.MigrateFromDeluxePlus,
            NotificationScheduler.PromoType.VpnDiscount,
            NotificationScheduler.PromoType.NewVpnPlans,
            NotificationScheduler.PromoType.MaxSunset,
    };

    /**
     * Called by NotificationScheduler.cancel on every cancel, whether or not the type was
     * scheduled.
     */
    static void dismiss(NotificationScheduler.PromoType notificationType) {
        NotificationUtils.dismissAll(notificationType, PLAN_TYPES);
    }

    /**
     * refreshSchedule calls this with test false. Every branch passes contentText a second time as
     * the last argument of showNotification.
     */
    static void show(NotificationScheduler.PromoType notificationType, boolean test) {
        Context context = BoostApplication.getAppContext();
        if (notificationType == NotificationScheduler.PromoType.ShouldUpgradeFromDeluxe) {
            BoostNotificationManager.ChannelType channelName = BoostNotificationManager.ChannelType.SeldeVo;
            // The key is the type's fixed id from getNotificationId, 45 for this type.
            int key = notificationType.getNotificationId();
            int iconDrawableId = DrawableRes.seldeVoIcon;
            int colorId = ColorRes.seldeVoColor;
            int planDescRes = PaymentsManager.PlanType.DeluxePlan.getDescRes();
            int textResId = ResourceIds.upgradeFromDeluxeText;
            String contentTitle = context.getString(ResourceIds.upgradeFromDeluxeTitle);
            String contentText = context.getString(textResId);
            PendingIntent onClick = NotificationHelper.NotificationReceiver.upgradeDeluxeContentIntent(context);
            PendingIntent onCancel = NotificationHelper.NotificationReceiver.upgradeDeluxeIntent(context);
            String buttonLabel = context.getString(ResourceIds.upgradeFromDeluxeButton);
            // The large icon is decoded again from the drawable resource on every show.
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconDrawableId);
            NotificationHelper.getInstance().showNotification(channelName, null, key, false, null, colorId,
                    planDescRes, largeIcon, contentTitle, contentText, onClick, onCancel, buttonLabel, null, null, true, contentText);

        } else if (notificationType == NotificationScheduler.PromoType.MigrateFromDeluxePlus) {
            BoostNotificationManager.ChannelType channelName = BoostNotificationManager.ChannelType.SeldeVo;
            int key = notificationType.getNotificationId();
            int iconDrawableId = DrawableRes.seldeVoIcon;
            int colorId = ColorRes.seldeVoColor;
            int planDescRes = PurchaseDialogs.alertThemeRes;
            int textResId = ResourceIds.migrateFromDeluxePlusText;
            String contentTitle = context.getString(PurchaseDialogs.dialogIconRes);
            // The text resource is formatted with two arguments: another resource string and the
            // current plan name from PlanUtils.
            String contentText = context.getString(textResId, context.getString(ResourceIds.migrateFromDeluxePlusArg),
                    PlanUtils.getCurrentName());
            PendingIntent onClick = NotificationHelper.NotificationReceiver.migrateDeluxePlusContentIntent(context);
            PendingIntent onCancel = NotificationHelper.NotificationReceiver.migrateDeluxePlusIntent(context);
            String buttonLabel = context.getString(ResourceIds.migrateFromDeluxePlusButton);
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconDrawableId);
            NotificationHelper.getInstance().showNotification(channelName, null, key, false, null, colorId,
                    planDescRes, largeIcon, contentTitle, contentText, onClick, onCancel, buttonLabel, null, null, true, contentText);

        } else if (notificationType == NotificationScheduler.PromoType.VpnDiscount) {
            PlanUtils.PlanOffer offer = PlanUtils.getPendingOffer();
            // Without a pending offer nothing is posted, except in test mode, where a default
            // offer is used instead.
            if (offer == null && test)
                offer = PlanUtils.PlanOffer.createDefault();
            if (offer == null)
                return;

            BoostNotificationManager.ChannelType channelName = BoostNotificationManager.ChannelType.SeldeVo;
            int key = notificationType.getNotificationId();
            // NotificationHelper.pickByFlag chooses between the regular and the alternate color.
            int colorId = NotificationHelper.pickByFlag(ColorRes.seldeVoColor, ColorRes.seldeVoColorAlt);
            int planDescRes = PaymentsManager.PlanType.AndroidSeldeVo.getDescRes();
            // The offer's badge bitmap is used only in debug mode; otherwise no large icon is
            // passed.
            Bitmap largeIcon = NotificationHelper.debugMode ? offer.getBadgeBitmap(colorId) : null;

            String offerTitle = offer.getTitle();
            String contentTitle;
            // In debug mode a non-blank offer title is used as is; otherwise the duration
            // formatted from -max follows it. A blank title falls back to the title resource
            // formatted with the discount (max).
            if (!StringUtils.isBlank(offerTitle)) {
                contentTitle = !NotificationHelper.debugMode ? (offerTitle + "  " + StringUtils.formatDuration(-offer.max)) : offerTitle;
            } else {
                contentTitle = context.getString(ResourceIds.vpnDiscountTitle, StringUtils.formatDuration(offer.max));
            }

            // When PlanUtils returns a price string, it replaces the %s placeholder in the price
            // resource text, and the builder keeps any spans that text carries.
            String price = PlanUtils.getPriceSlashDuration(context);
            CharSequence contentText;

            if (price != null) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(context.getString(ResourceIds.vpnDiscountPriceText));
                StringUtils.replacePlaceholder(ssb, "%s", price);
                contentText = ssb;
            } else {
                // Without a price the offer description is used, with the generic discount text as
                // the fallback when the description is blank.
                String subtitle = offer.getDescription();
                contentText = StringUtils.isBlank(subtitle) ? context.getString(ResourceIds.vpnDiscountText) : subtitle;
            }

            // As in every branch, click and cancel intents come from NotificationReceiver
            // factories specific to this promo.
            PendingIntent onClick = NotificationHelper.NotificationReceiver.vpnDiscountContentIntent(context);
            PendingIntent onCancel = NotificationHelper.NotificationReceiver.vpnDiscountIntent(context);
            String buttonLabel = context.getString(ResourceIds.vpnPlansButton);
            NotificationHelper.getInstance().showNotification(channelName, null, key, false, null, colorId,
                    planDescRes, largeIcon, contentTitle, contentText, onClick, onCancel, buttonLabel, null, null, true, contentText);

        } else if (notificationType == NotificationScheduler.PromoType.NewVpnPlans) {
            List<PlanUtils.ProductPlan> plans = PlanUtils.getAllProducts();
            // An empty product list posts nothing unless test is set, in which case one default
            // plan is used.
            if (test && plans.isEmpty())
                plans = Collections.singletonList(PlanUtils.ProductPlan.createDefault());

            if (plans.isEmpty())
                return;

            BoostNotificationManager.ChannelType channelName = BoostNotificationManager.ChannelType.SeldeVo;
            int key = notificationType.getNotificationId();
            int colorId = ColorRes.newVpnPlansColor;
            int planDescRes = PaymentsManager.PlanType.AndroidSeldeVo.getDescRes();
            Bitmap largeIcon = null;
            String contentTitle, contentText;

            // Exactly one plan gets a title and text that name it, with its icon as the large
            // icon. Several plans get generic texts and no large icon.
            if (plans.size() == 1) {
                PlanUtils.ProductPlan plan = plans.get(0);
                contentTitle = context.getString(ResourceIds.newSeldeVoTitle);
                contentText = context.getString(ResourceIds.newSeldeVoText, plan.getTitle());
                largeIcon = UiUtils.drawableToBitmap(context, plan.getIcon());
            } else {
                contentTitle = context.getString(ResourceIds.newVpnPlansTitle);
                contentText = context.getString(ResourceIds.newVpnPlansText);
            }

            PendingIntent onClick = NotificationHelper.NotificationReceiver.newVpnPlansContentIntent(context);
            PendingIntent onCancel = NotificationHelper.NotificationReceiver.newVpnPlansIntent(context);
            String buttonLabel = context.getString(ResourceIds.vpnPlansButton);
            NotificationHelper.getInstance().showNotification(channelName, null, key, false, null, colorId,
                    planDescRes, largeIcon, contentTitle, contentText, onClick, onCancel, buttonLabel, null, null, true, contentText);
        } else
            NotificationUtils.showDefault(notificationType, test);
    }
}
