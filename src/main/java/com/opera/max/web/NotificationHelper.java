/*
 * Posts the app's status notifications through the system NotificationManager, tracks whether the
 * user allows them, and routes taps on them back into the app. A lazily created singleton holds
 * the manager and a cached enabled flag. refreshEnabled recomputes that flag and, when it changes,
 * fires every registered Callback through a TimerRegistry. isChannelEnabled calls refreshEnabled
 * before each post, so showNotification can notify listeners as a side effect.
 * NotificationReceiver builds PendingIntents whose action strings encode the event plus an
 * optional parameter, and its onProcessIntent decodes those same strings to cancel the matching
 * notification and then open a screen or store a setting.
 */
package com.opera.max.web;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.UltraAppOverlayActivity;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.PromoStateStore;
import com.opera.max.util.IntentRedirectActivity;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.StringKeys;
import com.opera.max.util.TextUtil;
import com.opera.max.util.TimerRegistry;
import com.opera.max.util.Clock;
import com.opera.max.webapps.WebAppManager;
import com.opera.max.webapps.WebAppUtils;
import app.ui.ActivityUtils;
import app.ui.BitUtils;
import com.opera.max.util.FeatureFlags;
import app.ui.StringUtils;
import compat.ChannelImportance;
import compat.ChannelLookup;
import res.Strings;
import app.seldevo.VpnManager;

/**
 * Callers never construct this; getInstance creates the single instance on first use from the
 * application context.
 */
public class NotificationHelper {
    private static NotificationHelper s_instance;
    /**
     * Evaluated once when the class loads, and true only when both the feature flag and the API
     * check hold; pickByFlag reads it to choose between two values.
     */
    private static final boolean supported = FeatureFlags.notificationsSupported
            && BitUtils.isApiAvailable();
    public static final boolean debugMode = FeatureFlags.debug;
    /**
     * Guards only the cached enabled flag. Callbacks are fired after the lock is released, so a
     * Callback that calls back into this class does not run while the lock is held.
     */
    private final Object lock = new Object();
    /**
     * Holds the CallbackTasks created by addCallback; removeCallback finds them by the Callback
     * they wrap.
     */
    private final TimerRegistry queue = new TimerRegistry();
    private final Context context;
    /**
     * May be null when the system service is unavailable, which is why every method that uses it
     * checks for null first.
     */
    private final NotificationManager notificationManager;
    /**
     * Seeded in the constructor; after that it changes only in updateEnabled, under lock, so each
     * flip is detected once.
     */
    private boolean enabled;

    /**
     * Seeds enabled from the current system state, so a first refreshEnabled that sees the same
     * state reports no change and fires no callbacks.
     */
    private NotificationHelper() {
        context = BoostApplication.getAppContext();
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        enabled = checkEnabled();
    }

    /**
     * Returns defaultValue when notifications are supported and otherwise alternativeValue; for
     * example, pickByFlag(1, 2) yields 2 when supported is true and 1 when it is false.
     */
    public static int pickByFlag(int alternativeValue, int defaultValue) {
        return supported ? defaultValue : alternativeValue;
    }

    /**
     * Synchronized on the class so that two threads racing on first use cannot create two
     * instances, each with its own enabled flag and callback queue.
     */
    public static synchronized NotificationHelper getInstance() {
        if (s_instance == null) {
            s_instance = new NotificationHelper();
        }
        return s_instance;
    }

    /**
     * Opens the system notification settings for this app, optionally after a long toast hint
     * shown on a themed context. Channel builds pass the package under the platform's package
     * extra. Other builds pass the package and uid under the older extra names, and open the app's
     * details page instead when no activity resolves or the attempt throws.
     */
    public static void openNotificationSettings(Context c, boolean showToast) {
        if (showToast) {
            Context uic = ActivityUtils.createThemedContext(c);
            Toast.makeText(uic, Strings.IDS_VPN_PLAN_OPEN_ANDROID_NOTIFICATION_SETTINGS,
                    Toast.LENGTH_LONG).show();
        }
        if (FeatureFlags.useChannels) {
            Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.APP_PACKAGE", c.getPackageName());
            // NEW_TASK is required when c is not an activity context, such as the application
            // context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            ActivityUtils.startActivitySafely(c, intent);
        } else {
            // Any Throwable here is swallowed so that the method still reaches the app-details
            // fallback below.
            try {
                Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("app_package", c.getPackageName());
                intent.putExtra("app_uid", c.getApplicationInfo().uid);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // open a single notifications settings page...
                if (intent.resolveActivity(c.getPackageManager()) != null) {
                    c.startActivity(intent);
                    return;
                }
            } catch (Throwable ignored) {}
            // ... or open a whole app details
            BitUtils.openAppSettings(c);
        }
    }

    /**
     * Returns false in any of these cases: StringKeys reports disabled, there is no manager, the
     * user has turned off notifications for the app, or, with checkChannelBlocks on, any channel
     * group is blocked. Any exception also counts as disabled. Individual channels are not
     * examined here; isChannelEnabled checks them one at a time.
     */
    private boolean checkEnabled() {
        if (StringKeys.isDisabled()) return false;

        NotificationManager nm = notificationManager;
        if (nm == null) return false;

        try {
            // The system-wide "notifications enabled" check runs in every build.
            if (!nm.areNotificationsEnabled()) {
                return false;
            }

            // A single blocked group is enough to report the whole app as disabled, even when
            // other groups are open.
            if (FeatureFlags.checkChannelBlocks) {
                // A blocked channel group blocks all of its channels.
                for (android.app.NotificationChannelGroup group : nm.getNotificationChannelGroups()) {
                    if (group.isBlocked()) return false;
                }
            }

            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Recomputes the enabled state and fires every registered callback only when it differs from
     * the cached value; it returns the new value either way. Example: the cached value is true and
     * the user blocks notifications. checkEnabled returns false, updateEnabled stores it and
     * returns true, the callbacks fire, and the method returns false. A second call then returns
     * false without firing.
     */
    public boolean refreshEnabled() {
        boolean newValue = checkEnabled();
        if (updateEnabled(newValue)) {
            queue.fireAll();
        }
        return newValue;
    }

    /**
     * Returns true only on an actual change, so repeated refreshes with the same result fire
     * nothing. If two threads compute the same new value at once, the lock lets only one of them
     * see the change and fire.
     */
    private boolean updateEnabled(boolean newValue) {
        synchronized (lock) {
            if (enabled == newValue)
                return false;
            enabled = newValue;
        }
        return true;
    }

    /**
     * The callback is wrapped in a CallbackTask and runs on each enabled-state change seen by
     * refreshEnabled until it is removed.
     */
    public void addCallback(Callback cb) {
        queue.add(new CallbackTask(cb));
    }

    /**
     * Matches on the Callback object itself, so the caller must pass the same instance it
     * registered.
     */
    public void removeCallback(Callback cb) {
        queue.removeByOwner(cb);
    }

    /**
     * Cancels only a notification posted with a null tag; one posted with a tag must be cancelled
     * through cancelTagged with that same tag.
     */
    public void cancel(int id) {
        NotificationManager nm = notificationManager;
        if (nm != null)
            nm.cancel(id);
    }

    public void cancelTagged(String tag, int id) {
        NotificationManager nm = notificationManager;
        if (nm != null)
            nm.cancel(tag, id);
    }

    /**
     * Does nothing when the manager is unavailable, and the caller is not told that the post was
     * dropped.
     */
    public void notify(String tag, int id, Notification notification) {
        NotificationManager nm = notificationManager;
        if (nm != null)
            nm.notify(tag, id, notification);
    }

    /**
     * Returns true only when the app-wide check passes and, in channel builds, the channel for
     * this type exists with an importance above IMPORTANCE_NONE, meaning the user has not switched
     * it off. Without channels, the app-wide check alone decides. Because it goes through
     * refreshEnabled, each call may fire callbacks.
     */
    public boolean isChannelEnabled(BoostNotificationManager.ChannelType channel) {
        if (!refreshEnabled()) {
            return false;
        }

        NotificationManager nm = notificationManager;
        if (nm == null) {
            return false;
        }

        try {
            if (FeatureFlags.useChannels) {
                // ensureChannel supplies the id to look up; if the lookup finds nothing, the
                // channel counts as disabled.
                String chId = BoostNotificationManager.ensureChannel(channel);
                NotificationChannel noticeCh = ChannelLookup.findChannel(nm, chId);
                if (noticeCh != null &&
                        ChannelImportance.importanceOf(noticeCh) != NotificationManager.IMPORTANCE_NONE) {
                    return true;
                }
            } else {
                return true;
            }
        } catch (Throwable ignored) {}

        // Reached when the channel is missing or switched off, or when any call above threw.
        return false;
    }

    /**
     * Same as the overload below, with no delete intent.
     */
    public boolean showNotification(BoostNotificationManager.ChannelType channel,
            String tag, int id,
            boolean hasProgress, String groupId,
            int colorId, int iconId, Bitmap largeIcon,
            CharSequence title, CharSequence body,
            PendingIntent singleOrTopContentIntent,
            PendingIntent summaryContentIntent,
            CharSequence summaryText,
            PendingIntent bottomActionIntent,
            CharSequence bottomActionTitle,
            boolean useToastFallback,
            CharSequence toastText) {
        return showNotification(channel, tag, id, hasProgress, groupId, colorId, iconId, largeIcon, title, body,
                singleOrTopContentIntent, summaryContentIntent, summaryText, bottomActionIntent,
                bottomActionTitle, useToastFallback, toastText, null);
    }

    /** As above; deleteIntent, if any, is sent when the user dismisses the notification. */
    public boolean showNotification(BoostNotificationManager.ChannelType channel,
            String tag, int id,
            boolean hasProgress, String groupId,
            int colorId, int iconId, Bitmap largeIcon,
            CharSequence title, CharSequence body,
            PendingIntent singleOrTopContentIntent,
            PendingIntent summaryContentIntent,
            CharSequence summaryText,
            PendingIntent bottomActionIntent,
            CharSequence bottomActionTitle,
            boolean useToastFallback,
            CharSequence toastText, PendingIntent deleteIntent) {
        // Posts only when the channel is enabled; otherwise nothing is posted and the optional
        // toast fallback runs. Returns true only after the notification has been handed to notify.
        if (isChannelEnabled(channel)) {
            // Fetched again because isChannelEnabled returns only a boolean, and the builder needs
            // the id to target the channel.
            String chId = BoostNotificationManager.ensureChannel(channel);
            // Auto-cancel removes the notification when it is tapped. Ongoing follows hasProgress,
            // so a progress notification cannot be swiped away. BigTextStyle repeats the body so
            // it shows in full when expanded. colorId is a color resource that is resolved here,
            // not a color value.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, chId)
                    .setSmallIcon(iconId)
                    .setShowWhen(false)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setColor(ContextCompat.getColor(context, colorId))
                    .setAutoCancel(true)
                    .setOngoing(hasProgress)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDeleteIntent(deleteIntent);
            // The system bundles notifications that share a groupId; null leaves this one
            // ungrouped.
            if (groupId != null) {
                builder.setGroup(groupId);
            }
            // Vibration is set on the builder only when channels are not used; with channels, the
            // channel's own settings govern it.
            if (!FeatureFlags.useChannels) {
                builder.setVibrate(new long[] { 200, 0 });
            }
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
            // The bottom action is added first and needs both an intent and a non-empty title; it
            // has no icon (0).
            if (bottomActionIntent != null && !TextUtil.isEmpty(bottomActionTitle)) {
                builder.addAction(0, bottomActionTitle, bottomActionIntent);
            }
            // This intent fires when the notification body is tapped; when it is null, the body
            // has no tap target.
            if (singleOrTopContentIntent != null) {
                builder.setContentIntent(singleOrTopContentIntent);
            }
            // The summary intent becomes a second action button labeled summaryText, placed after
            // the bottom action; it is skipped when either the intent or the text is missing.
            if (summaryContentIntent != null && !TextUtil.isEmpty(summaryText)) {
                builder.addAction(0, summaryText, summaryContentIntent);
            }
            notify(tag, id, builder.build());
            return true;
        } else {
            // The toast prefers toastText and falls back to title; if both are empty, nothing is
            // shown. For example, an empty toastText with title "Saved" shows "Saved".
            if (useToastFallback && (!TextUtil.isEmpty(toastText) || !TextUtil.isEmpty(title))) {
                CharSequence text = !TextUtil.isEmpty(toastText) ? toastText : title;
                Context uic = ActivityUtils.createThemedContext(context);
                Toast.makeText(uic, text, Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }

    /**
     * Same as the overload below, with no delete intent.
     */
    public boolean showOverlayAlternative(String tag, int id,
            int colorId, int iconId, Bitmap largeIcon,
            CharSequence title, CharSequence body,
            PendingIntent primaryContentIntent,
            CharSequence primaryActionTitle,
            PendingIntent secondaryContentIntent,
            CharSequence secondaryActionTitle,
            boolean useToastFallback,
            CharSequence toastText) {
        return showOverlayAlternative(tag, id, colorId, iconId, largeIcon, title, body, primaryContentIntent,
                primaryActionTitle, secondaryContentIntent, secondaryActionTitle, useToastFallback, toastText, null);
    }

    /** As above; deleteIntent, if any, is sent when the user dismisses the notification. */
    public boolean showOverlayAlternative(String tag, int id,
            int colorId, int iconId, Bitmap largeIcon,
            CharSequence title, CharSequence body,
            PendingIntent primaryContentIntent,
            CharSequence primaryActionTitle,
            PendingIntent secondaryContentIntent,
            CharSequence secondaryActionTitle,
            boolean useToastFallback,
            CharSequence toastText, PendingIntent deleteIntent) {
        // Maps onto the OverlayAlternative channel with no progress and no group.
        // primaryContentIntent is used both as the body tap target and, with primaryActionTitle,
        // as a button. The secondary intent and title become the bottom action, so the secondary
        // button comes before the primary one.
        return showNotification(BoostNotificationManager.ChannelType.OverlayAlternative,
                tag, id, false, null, colorId, iconId, largeIcon, title, body,
                primaryContentIntent, primaryContentIntent,
                primaryActionTitle, secondaryContentIntent, secondaryActionTitle,
                useToastFallback, toastText, deleteIntent);
    }

    /**
     * Handles every PendingIntent built below. The action string carries the whole request, since
     * createPendingIntent passes nothing else, so the factories and onProcessIntent must agree on
     * the prefix, the names and the '.' separator.
     */
    public static class NotificationReceiver extends IntentRedirectActivity {
        /**
         * Appends the uid after a dot; for example, uid 10123 gives ACTION_PREFIX +
         * "bg.usage.alert.block.10123". The handler parses the digits back and uses them as the id
         * of the tagged alert it cancels.
         */
        public static PendingIntent bgUsageBlockIntent(Context context, int uid) {
            return createPendingIntent(context, ACTION_PREFIX + BG_USAGE_ALERT_BLOCK_ACTION +
                    "." + uid);
        }

        public static PendingIntent bgUsageIgnoreIntent(Context context, int uid) {
            return createPendingIntent(context, ACTION_PREFIX + BG_USAGE_ALERT_IGNORE_ACTION +
                    "." + uid);
        }

        public static PendingIntent dontShowOverlayIntent(Context context, int uid) {
            return createPendingIntent(context,
                    ACTION_PREFIX + DONT_SHOW_AGAIN_OVERLAY_ACTION + "." + uid);
        }

        /**
         * debug selects the variant whose handler only dismisses the promo and opens the screen,
         * skipping the click log and the opened mark.
         */
        public static PendingIntent maxSunsetContentIntent(Context context, boolean debug) {
            return createPendingIntent(context, ACTION_PREFIX +
                    (debug ? MAX_SUNSET_CONTENT_ACTION_DEBUG : MAX_SUNSET_CONTENT_ACTION));
        }

        public static PendingIntent csPromoIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + CS_PROMO_ACTION);
        }

        public static PendingIntent premiumActivityIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + PREMIUM_HOME_ACTION);
        }

        /**
         * online is encoded as "1" or "0"; the handler treats only "1" as true and opens the
         * blocking-enabled screen for it.
         */
        public static PendingIntent appBlockingIntent(Context context, boolean online) {
            return createPendingIntent(context, ACTION_PREFIX +
                    APP_BLOCKING_ACTION + "." + (online ? "1" : "0"));
        }

        public static PendingIntent bgDataRestrictedIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + BG_DATA_RESTRICTED_ACTION);
        }

        public static PendingIntent dontShowBgDataIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + DONT_SHOW_AGAIN_BG_DATA_ACTION);
        }

        public static PendingIntent tetheringActivatedIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + TETHERING_ACTIVATED_ACTION);
        }

        public static PendingIntent dontShowTetheringIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + DONT_SHOW_AGAIN_TETHERING_ACTION);
        }

        public static PendingIntent dontShowThirdPartyVpnIntent(Context context) {
            return createPendingIntent(context,
                    ACTION_PREFIX + DONT_SHOW_AGAIN_THIRD_PARTY_VPN_ACTION);
        }

        /**
         * Uses the web app's config id as the suffix. The handler looks that id up in
         * WebAppManager's app map, and an id missing from the map makes the tap do nothing.
         */
        public static PendingIntent webAppOpenIntent(Context context,
                WebAppManager.WebAppEntry entry) {
            return createPendingIntent(context, ACTION_PREFIX + WEB_APP_OPEN_ACTION + "." +
                    entry.config.id);
        }

        /**
         * The plain and Content actions come in pairs. For most pairs, the handler opens a
         * specific screen for the plain action and the main activity for the Content action. New
         * plans opens its own content screen instead, and account hold opens the current plan for
         * the plain action.
         */
        public static PendingIntent vpnDiscountIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + VPN_DISCOUNT_ACTION);
        }

        public static PendingIntent vpnDiscountContentIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + VPN_DISCOUNT_CONTENT_ACTION);
        }

        public static PendingIntent signInIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + SIGN_IN_ACTION);
        }

        public static PendingIntent signInContentIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + SIGN_IN_CONTENT_ACTION);
        }

        public static PendingIntent buyPlanIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + BUY_PLAN_ACTION);
        }

        public static PendingIntent buyPlanContentIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + BUY_PLAN_CONTENT_ACTION);
        }

        public static PendingIntent accountHoldIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + ACCOUNT_HOLD_ACTION);
        }

        public static PendingIntent accountHoldContentIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + ACCOUNT_HOLD_ACTION_CONTENT);
        }

        public static PendingIntent signInSamsungIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + SIGN_IN_SAMSUNG_ACTION);
        }

        public static PendingIntent signInSamsungContentIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + SIGN_IN_SAMSUNG_CONTENT_ACTION);
        }

        public static PendingIntent signInTooManyDevicesIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + SIGN_IN_TOO_MANY_DEVICES_ACTION);
        }

        public static PendingIntent signInTooManyDevicesContentIntent(Context context) {
            return createPendingIntent(context,
                    ACTION_PREFIX + SIGN_IN_TOO_MANY_DEVICES_CONTENT_ACTION);
        }

        public static PendingIntent dcConnectionErrorIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + DC_CONNECTION_ERROR_ACTION);
        }

        public static PendingIntent dcDisconnectedIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + DC_DISCONNECTED_ACTION);
        }

        public static PendingIntent upgradeDeluxeIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + UPGRADE_FROM_DELUXE_ACTION);
        }

        public static PendingIntent upgradeDeluxeContentIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + UPGRADE_FROM_DELUXE_CONTENT_ACTION);
        }

        public static PendingIntent migrateDeluxePlusIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + MIGRATE_FROM_DELUXE_PLUS_ACTION);
        }

        public static PendingIntent migrateDeluxePlusContentIntent(Context context) {
            return createPendingIntent(
                    context, ACTION_PREFIX + MIGRATE_FROM_DELUXE_PLUS_CONTENT_ACTION);
        }

        public static PendingIntent newVpnPlansIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + NEW_PLANS_ACTION);
        }

        public static PendingIntent newVpnPlansContentIntent(Context context) {
            return createPendingIntent(context, ACTION_PREFIX + NEW_PLANS_CONTENT_ACTION);
        }

        // Private
        private static final String ACTION_PREFIX = "notification.helper.action.";
        /**
         * Every name follows ACTION_PREFIX. The parameterised ones (both bg-usage actions, the
         * overlay action, app blocking and web app open) also get a '.' plus a value appended.
         */
        private static final String BG_USAGE_ALERT_BLOCK_ACTION = "bg.usage.alert.block";
        private static final String BG_USAGE_ALERT_IGNORE_ACTION = "bg.usage.alert.ignore";
        private static final String DONT_SHOW_AGAIN_OVERLAY_ACTION = "dont.show.again.app.overlay";
        private static final String DONT_SHOW_AGAIN_THIRD_PARTY_VPN_ACTION = "dont.show.again.third.party.vpn";
        private static final String CS_PROMO_ACTION = "cs.promo.notification";
        private static final String PREMIUM_HOME_ACTION = "premium.activity";
        private static final String APP_BLOCKING_ACTION = "app.blocking";
        private static final String MAX_SUNSET_CONTENT_ACTION = "max.sunset.content";
        private static final String MAX_SUNSET_CONTENT_ACTION_DEBUG = "max.sunset.content.debug";
        private static final String WEB_APP_OPEN_ACTION = "web.app.open";
        private static final String BG_DATA_RESTRICTED_ACTION = "bg.data.restricted";
        private static final String TETHERING_ACTIVATED_ACTION = "tethering.activated";
        private static final String DONT_SHOW_AGAIN_BG_DATA_ACTION = "dont.show.again.bg.data.restricted";
        private static final String DONT_SHOW_AGAIN_TETHERING_ACTION = "dont.show.again.tethering";
        private static final String VPN_DISCOUNT_CONTENT_ACTION = "vpn.discount.content";
        private static final String VPN_DISCOUNT_ACTION = "vpn.discount";
        private static final String SIGN_IN_ACTION = "sign.in";
        private static final String SIGN_IN_CONTENT_ACTION = "sign.in.content";
        private static final String SIGN_IN_SAMSUNG_ACTION = "sign.in.samsung";
        private static final String SIGN_IN_SAMSUNG_CONTENT_ACTION = "sign.in.samsung.content";
        private static final String SIGN_IN_TOO_MANY_DEVICES_ACTION = "sign.in.too.many.devices";
        private static final String SIGN_IN_TOO_MANY_DEVICES_CONTENT_ACTION = "sign.in.too.many.devices.content";
        private static final String BUY_PLAN_ACTION = "buy.plan";
        private static final String BUY_PLAN_CONTENT_ACTION = "buy.plan.content";
        private static final String ACCOUNT_HOLD_ACTION = "account.hold";
        private static final String ACCOUNT_HOLD_ACTION_CONTENT = "account.hold.content";
        private static final String DC_CONNECTION_ERROR_ACTION = "country.dc.connection.error";
        private static final String DC_DISCONNECTED_ACTION = "country.dc.disconnected";
        private static final String UPGRADE_FROM_DELUXE_ACTION = "upgrade.from.deluxe";
        private static final String UPGRADE_FROM_DELUXE_CONTENT_ACTION = "upgrade.from.deluxe.content";
        private static final String MIGRATE_FROM_DELUXE_PLUS_ACTION = "migrate.from.deluxe.plus";
        private static final String MIGRATE_FROM_DELUXE_PLUS_CONTENT_ACTION = "migrate.from.deluxe.plus.content";
        private static final String NEW_PLANS_ACTION = "new.vpn.plans";
        private static final String NEW_PLANS_CONTENT_ACTION = "new.vpn.plans.content";
        /**
         * Every factory goes through here, so each PendingIntent targets NotificationReceiver and
         * carries only its action string.
         */
        private static PendingIntent createPendingIntent(Context context, String action) {
            return IntentRedirectActivity.createPendingIntent(context, NotificationReceiver.class,
                    action);
        }

        /**
         * Used by the country-connection and CS promo handlers to bring up the overlay screen.
         */
        private static void startOverlayActivity(Context context) {
            ActivityUtils.startActivitySafely(context,
                    BoostNotificationManager.getOverlayIntent(context));
        }

        /**
         * Opened by most of the Content variants of the account and promo actions.
         */
        private static void startMainActivity(Context context) {
            ActivityUtils.startActivitySafely(context,
                    BoostNotificationManager.getMainIntent(context));
        }

        /**
         * Dispatches on the action string. Parameterised actions are matched with startsWith on
         * the name plus '.', and the rest of the string is taken as the parameter. Fixed actions
         * need an exact match, so names that share a beginning, such as sign.in and
         * sign.in.content, do not collide. A null or unknown action does nothing beyond the final
         * Clock.touch.
         */
        @Override
        public void onProcessIntent(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                // An empty or unknown id is ignored; otherwise the app's notification is dismissed
                // before the web app is launched with a fixed source label.
                if (action.startsWith(ACTION_PREFIX + WEB_APP_OPEN_ACTION + ".")) {
                    String webAppId = action.substring((ACTION_PREFIX + WEB_APP_OPEN_ACTION + ".").length());
                    if (!StringUtils.isEmpty(webAppId)) {
                        WebAppManager.WebAppEntry entry = (WebAppManager.WebAppEntry) WebAppManager.getInstance()
                                .getApps().get(webAppId);
                        if (entry != null) {
                            UltraAppOverlayActivity.dismissAppNotification(entry);
                            WebAppUtils.launchWebApp(context, entry.config.getKey(), "NOTIFICATION_HELPER");
                        }
                    }
                } else if (action.equals(ACTION_PREFIX + PREMIUM_HOME_ACTION)) {
                    // The handlers that know their notification id cancel it first, before opening
                    // anything.
                    NotificationHelper.getInstance().cancel(28);
                    ActivityUtils.startActivitySafely(context,
                            BoostNotificationManager.getMainIntent(context));
                } else if (action.startsWith(ACTION_PREFIX + APP_BLOCKING_ACTION + ".")) {
                    NotificationHelper.getInstance().cancel(29);
                    String param = action.substring((ACTION_PREFIX + APP_BLOCKING_ACTION + ".").length());
                    // Any parameter other than "1", including an empty one, opens the
                    // disabled-state screen.
                    boolean blockedByData = "1".equals(param);
                    ActivityUtils.startActivitySafely(context, blockedByData
                            ? BoostNotificationManager.getAppBlockingEnabledIntent(context)
                            : BoostNotificationManager.getAppBlockingDisabledIntent(context));
                } else if (action.equals(ACTION_PREFIX + BG_DATA_RESTRICTED_ACTION)) {
                    NotificationHelper.getInstance().cancel(30);
                    ActivityUtils.startActivitySafely(context,
                            DataRestrictionMonitor.getDataUsageSettingsIntent(context));
                } else if (action.equals(ACTION_PREFIX + DONT_SHOW_AGAIN_BG_DATA_ACTION)) {
                    // The don't-show-again actions cancel the notification and set a mute flag in
                    // AppSettings, without opening anything.
                    NotificationHelper.getInstance().cancel(30);
                    AppSettings.getInstance(context).muteBgDataDialog.setValue(true);
                } else if (action.equals(ACTION_PREFIX + TETHERING_ACTIVATED_ACTION)) {
                    NotificationHelper.getInstance().cancel(31);
                    TetheringManager.openTetherSettings(context);
                } else if (action.equals(ACTION_PREFIX + DONT_SHOW_AGAIN_TETHERING_ACTION)) {
                    NotificationHelper.getInstance().cancel(31);
                    AppSettings.getInstance(context).muteTetheringDialog.setValue(true);
                } else if (action.startsWith(ACTION_PREFIX + BG_USAGE_ALERT_BLOCK_ACTION + ".")) {
                    String param = action.substring((ACTION_PREFIX + BG_USAGE_ALERT_BLOCK_ACTION + ".").length());
                    // A suffix that is not a valid int, such as "12x", throws
                    // NumberFormatException, and the tap is ignored without cancelling the alert.
                    // The uid doubles as the notification id under the shared bg-usage tag.
                    try {
                        int uid = Integer.parseInt(param);
                        NotificationHelper.getInstance().cancelTagged("tag.bg.usage.alert", uid);
                        BackgroundUsageAlertActivity.blockAppBackgroundData(context, uid);
                    } catch (NumberFormatException ignored) {}
                } else if (action.startsWith(ACTION_PREFIX + BG_USAGE_ALERT_IGNORE_ACTION + ".")) {
                    String param = action.substring((ACTION_PREFIX + BG_USAGE_ALERT_IGNORE_ACTION + ".").length());
                    try {
                        int uid = Integer.parseInt(param);
                        NotificationHelper.getInstance().cancelTagged("tag.bg.usage.alert", uid);
                        BackgroundUsageAlertActivity.ignoreApp(context, uid);
                    } catch (NumberFormatException ignored) {}
                } else if (action.startsWith(ACTION_PREFIX + DONT_SHOW_AGAIN_OVERLAY_ACTION + ".")) {
                    String param = action.substring((ACTION_PREFIX + DONT_SHOW_AGAIN_OVERLAY_ACTION + ".").length());
                    try {
                        int uid = Integer.parseInt(param);
                        // The uid is marked graced even when no app or card web app matches it;
                        // the card's notification is cancelled only when both lookups succeed.
                        OverlayAppTracker.getInstance(context).markGraced(uid);
                        AppManager.AppInfo webApp = AppManager.getInstance(context).getAppByUid(uid);
                        if (webApp != null) {
                            String url = webApp.getPackageName();
                            WebAppManager.WebAppEntry cardEntry = WebAppUtils.findCardWebAppByUrl(context, url);
                            if (cardEntry != null) {
                                UltraAppOverlayActivity.cancelAppNotification(cardEntry);
                            }
                        }
                    } catch (NumberFormatException ignored) {}
                } else if (action.equals(ACTION_PREFIX + DONT_SHOW_AGAIN_THIRD_PARTY_VPN_ACTION)) {
                    NotificationHelper.getInstance().cancel(32);
                    AppSettings.getInstance(context).muteThirdPartyVpnDialog.setValue(true);
                } else if (action.equals(ACTION_PREFIX + SIGN_IN_ACTION)) {
                    // The sign-in, buy-plan, account-hold and too-many-devices actions cancel
                    // their alert through VpnManager rather than by id, then open a screen.
                    VpnManager.cancelPlanChangeAlert();
                    ActivityUtils.startActivitySafely(context, BoostNotificationManager.getSignInIntent(context));
                } else if (action.equals(ACTION_PREFIX + SIGN_IN_CONTENT_ACTION)) {
                    VpnManager.cancelPlanChangeAlert();
                    startMainActivity(context);
                } else if (action.equals(ACTION_PREFIX + BUY_PLAN_ACTION)) {
                    VpnManager.cancelActivatedAlert();
                    ActivityUtils.startActivitySafely(context, BoostNotificationManager.getBuyPlanIntent(context));
                } else if (action.equals(ACTION_PREFIX + BUY_PLAN_CONTENT_ACTION)) {
                    VpnManager.cancelActivatedAlert();
                    startMainActivity(context);
                } else if (action.equals(ACTION_PREFIX + ACCOUNT_HOLD_ACTION)) {
                    VpnManager.cancelVerifyAlert();
                    VpnManager.openCurrentPlan();
                } else if (action.equals(ACTION_PREFIX + ACCOUNT_HOLD_ACTION_CONTENT)) {
                    VpnManager.cancelVerifyAlert();
                    startMainActivity(context);
                } else if (action.equals(ACTION_PREFIX + SIGN_IN_SAMSUNG_ACTION)) {
                    VpnManager.cancelNoSubscriptionAlert();
                    ActivityUtils.startActivitySafely(context, BoostNotificationManager.getSignInIntent(context));
                } else if (action.equals(ACTION_PREFIX + SIGN_IN_SAMSUNG_CONTENT_ACTION)) {
                    VpnManager.cancelNoSubscriptionAlert();
                    startMainActivity(context);
                } else if (action.equals(ACTION_PREFIX + SIGN_IN_TOO_MANY_DEVICES_ACTION)) {
                    VpnManager.cancelOnHoldAlert();
                    ActivityUtils.startActivitySafely(
                            context, BoostNotificationManager.getSignInTooManyDevicesIntent(context));
                } else if (action.equals(ACTION_PREFIX + SIGN_IN_TOO_MANY_DEVICES_CONTENT_ACTION)) {
                    VpnManager.cancelOnHoldAlert();
                    startMainActivity(context);
                } else if (action.equals(ACTION_PREFIX + DC_CONNECTION_ERROR_ACTION)) {
                    // The country notifications are cancelled through CountryManager, and both
                    // then open the overlay screen.
                    CountryManager.cancelErrorNotification();
                    startOverlayActivity(context);
                } else if (action.equals(ACTION_PREFIX + DC_DISCONNECTED_ACTION)) {
                    CountryManager.cancelDisconnectNotification();
                    startOverlayActivity(context);
                } else if (action.equals(ACTION_PREFIX + CS_PROMO_ACTION)) {
                    NotificationHelper.getInstance().cancel(42);
                    startOverlayActivity(context);
                } else if (action.equals(ACTION_PREFIX + UPGRADE_FROM_DELUXE_ACTION)) {
                    final NotificationScheduler.PromoType promoType = NotificationScheduler.PromoType.ShouldUpgradeFromDeluxe;
                    // Promo handlers first log the tap, ButtonClicked for the plain action and
                    // Clicked for the Content action, then dismiss the promo and open the next
                    // screen.
                    NotificationScheduler.logEvent(promoType, NotificationScheduler.PostState.ButtonClicked);
                    SeldeVoNotifier.dismiss(promoType);
                    ActivityUtils.startActivitySafely(context, BoostNotificationManager.getBuyPlanIntent(context));
                } else if (action.equals(ACTION_PREFIX + UPGRADE_FROM_DELUXE_CONTENT_ACTION)) {
                    final NotificationScheduler.PromoType promoType = NotificationScheduler.PromoType.ShouldUpgradeFromDeluxe;
                    NotificationScheduler.logEvent(promoType, NotificationScheduler.PostState.Clicked);
                    SeldeVoNotifier.dismiss(promoType);
                    startMainActivity(context);
                } else if (action.equals(ACTION_PREFIX + MIGRATE_FROM_DELUXE_PLUS_ACTION)) {
                    final NotificationScheduler.PromoType promoType = NotificationScheduler.PromoType.MigrateFromDeluxePlus;
                    NotificationScheduler.logEvent(promoType, NotificationScheduler.PostState.ButtonClicked);
                    SeldeVoNotifier.dismiss(promoType);
                    ActivityUtils.startActivitySafely(context,
                            BoostNotificationManager.getMigrateFromDeluxePlusIntent(context));
                } else if (action.equals(ACTION_PREFIX + MIGRATE_FROM_DELUXE_PLUS_CONTENT_ACTION)) {
                    final NotificationScheduler.PromoType promoType = NotificationScheduler.PromoType.MigrateFromDeluxePlus;
                    NotificationScheduler.logEvent(promoType, NotificationScheduler.PostState.Clicked);
                    SeldeVoNotifier.dismiss(promoType);
                    startMainActivity(context);
                } else if (action.equals(ACTION_PREFIX + VPN_DISCOUNT_ACTION)) {
                    final NotificationScheduler.PromoType promoType = NotificationScheduler.PromoType.VpnDiscount;
                    NotificationScheduler.logEvent(promoType, NotificationScheduler.PostState.ButtonClicked);
                    SeldeVoNotifier.dismiss(promoType);
                    ActivityUtils.startActivitySafely(context, BoostNotificationManager.getBuyPlanIntent(context));
                } else if (action.equals(ACTION_PREFIX + VPN_DISCOUNT_CONTENT_ACTION)) {
                    final NotificationScheduler.PromoType promoType = NotificationScheduler.PromoType.VpnDiscount;
                    NotificationScheduler.logEvent(promoType, NotificationScheduler.PostState.Clicked);
                    SeldeVoNotifier.dismiss(promoType);
                    startMainActivity(context);
                } else if (action.equals(ACTION_PREFIX + NEW_PLANS_ACTION)) {
                    final NotificationScheduler.PromoType promoType = NotificationScheduler.PromoType.NewVpnPlans;
                    NotificationScheduler.logEvent(promoType, NotificationScheduler.PostState.ButtonClicked);
                    SeldeVoNotifier.dismiss(promoType);
                    ActivityUtils.startActivitySafely(context, BoostNotificationManager.getNewVpnPlansIntent(context));
                } else if (action.equals(ACTION_PREFIX + NEW_PLANS_CONTENT_ACTION)) {
                    final NotificationScheduler.PromoType promoType = NotificationScheduler.PromoType.NewVpnPlans;
                    NotificationScheduler.logEvent(promoType, NotificationScheduler.PostState.Clicked);
                    SeldeVoNotifier.dismiss(promoType);
                    ActivityUtils.startActivitySafely(context,
                            BoostNotificationManager.getNewVpnPlansContentIntent(context));
                } else if (action.equals(ACTION_PREFIX + MAX_SUNSET_CONTENT_ACTION)) {
                    final NotificationScheduler.PromoType promoType = NotificationScheduler.PromoType.MaxSunset;
                    NotificationScheduler.logEvent(promoType, NotificationScheduler.PostState.Clicked);
                    SeldeVoNotifier.dismiss(promoType);
                    PromoStateStore.Promo.MaxSunset.markOpened();
                    ActivityUtils.startActivitySafely(context, BoostNotificationManager.getMaxSunsetIntent(context));
                } else if (action.equals(ACTION_PREFIX + MAX_SUNSET_CONTENT_ACTION_DEBUG)) {
                    SeldeVoNotifier.dismiss(NotificationScheduler.PromoType.MaxSunset);
                    ActivityUtils.startActivitySafely(context, BoostNotificationManager.getMaxSunsetIntent(context));
                }
            }
            // Runs after every intent, whether or not it matched, including one with a null
            // action.
            Clock.touch(context);
        }
    }

    /**
     * Adapts a Callback to the ListenerTask type that TimerRegistry runs; the Callback passed to
     * the constructor is what removeCallback later looks for.
     */
    private static class CallbackTask extends ListenerTask {
        CallbackTask(NotificationHelper.Callback cb) {
            super(cb);
        }

        @Override
        protected void runTask() {
            // The cast holds because the constructor accepts only a Callback.
            NotificationHelper.Callback cb = (NotificationHelper.Callback) getListener();
            cb.onCallback();
        }
    }

    /**
     * Invoked each time refreshEnabled sees the enabled state flip. The new value is not passed,
     * so a listener reads it by calling refreshEnabled or isChannelEnabled.
     */
    public interface Callback {
        void onCallback();
    }

}
