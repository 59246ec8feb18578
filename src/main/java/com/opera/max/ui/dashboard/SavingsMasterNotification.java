/*
 * Keeps one ongoing status notification, posted under id 4, in step with VPN state, connectivity,
 * savings settings, the boost timer, web app badges and the VPN country. A single instance from
 * getInstance is driven by a service: onServiceStart registers every listener, may start
 * foreground with a placeholder and loads this month's usage trackers, and onServiceStop undoes
 * that. Listener callbacks funnel into updateNotification, which runs a chain of update methods
 * that compare fresh values with cached fields. When something changed and showing is allowed,
 * computeState's result selects a layout that NotificationViewBuilder renders into RemoteViews.
 */
package com.opera.max.ui.dashboard;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.opera.max.BoostApplication;
import com.opera.max.BoostUIService;
import com.opera.max.NotificationControlService;
import com.opera.max.boost.BaseTimer;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.boost.TimeFormatter;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.TextUtil;
import com.opera.max.util.TimeSpan;
import com.opera.max.util.TimerFactory;
import com.opera.max.web.AppManager;
import com.opera.max.web.BatteryOptimizationManager;
import com.opera.max.web.BoostManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.CountryFlag;
import com.opera.max.web.CountryManager;
import com.opera.max.web.DataRestrictionMonitor;
import com.opera.max.web.ForceUpdateManager;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.NetworkState;
import com.opera.max.web.NotificationHelper;
import com.opera.max.web.RoamingStateMonitor;
import com.opera.max.web.ScreenStateMonitor;
import com.opera.max.web.TetheringManager;
import com.opera.max.web.ThirdPartyVpnManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.TrafficPolicy;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;
import com.opera.max.web.WebConnectionManager;
import com.opera.max.web.WebPolicyMonitor;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebUsageManager;
import com.opera.max.web.WebWhitelistManager;
import com.opera.max.webapps.WebAppBadges;

import app.ui.ChartFormatter;
import com.opera.max.util.FeatureFlags;
import app.ui.StringUtils;

import java.util.Set;

import app.ui.listeners.SavingsTimeoutListener;
import app.ui.listeners.SavingsScreenStateListener;
import app.ui.listeners.SavingsTaskListener;
import app.ui.listeners.VpnStateListener;
import app.ui.listeners.SavingsTetheringListener;
import app.ui.listeners.ThirdPartyVpnListener;
import app.ui.listeners.SavingsBackgroundDataListener;
import app.ui.listeners.SavingsBatteryListener;
import app.ui.listeners.SavingsConnectivityListener;
import app.ui.listeners.LocaleChangeListener;
import app.ui.listeners.VpnStateCallback;
import app.ui.listeners.SavingsRoamingListener;
import app.ui.listeners.SavingsAppListener;
import app.ui.listeners.SavingsAppStateListener;
import app.ui.listeners.SavingsNotificationBoostListener;
import app.ui.listeners.SavingsWhitelistListener;
import app.ui.listeners.SavingsBadgeListener;
import app.ui.listeners.SavingsCountryListener;
import app.ui.listeners.SavingsNotificationHelperListener;
import app.ui.listeners.SavingsWebPolicyListener;

import app.events.StateListener;

import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.DrawableIds;
import res.LayoutIds;
import com.opera.max.ui.dashboard.StringIds;
import res.ViewIds;

/**
 * Cached display fields are read and written with no synchronization; only getInstance is
 * synchronized.
 */
public class SavingsMasterNotification {

    /**
     * Inputs for the data-savings slot, filled by updateDataSaverState and read by the builder's
     * dashboard branch.
     */
    private static class DataSaverState {
        /**
         * Holds the mobileActive value from updateDataSaverState: true when a network is connected
         * and wifi is not. It picks the mobile or wifi savings icon and the savings button's
         * target intent.
         */
        public boolean networkConnected;
        public boolean savingsOn;
        public String text;
    }

    /**
     * Inputs for the boost slot, filled by updateBoostState while the state is CONNECTED_NORMAL.
     */
    private static class BoostState {
        /**
         * Set to OFF whenever no savings mode is enabled, whatever the timer's own level, so the
         * orange off icon shows.
         */
        public BaseTimer.TimerLevel level = BaseTimer.TimerLevel.OFF;
        /**
         * Mirrors whether any savings mode is enabled; when false and the feature config is
         * enabled, the boost button opens request code 25 instead of 0.
         */
        public boolean enabled;
        public CharSequence text;
    }

    /**
     * Chosen by updateNightMode from the web policy monitor and the screen lock. Only NightLocked
     * switches the builder to night colors and night greys; plain Night changes nothing in the
     * views.
     */
    private enum NightMode {
        Normal,
        Night,
        NightLocked;

        boolean isNightLocked() {
            return this == NightLocked;
        }
    }

    /**
     * Badge and country bitmaps plus the inputs they were drawn from, so updateWebAppBadge redraws
     * only when the count, night mode, locale, country key or failure flag differ.
     */
    private static class IconCache {
        int badgeCount = -1;
        String countryKey;
        Bitmap badgeBitmap;
        Bitmap countryBitmap;
        NightMode nightMode;
        String locale;
        boolean countryFailing;

        /**
         * Because the outer nightMode field starts as Normal and is only ever given a constant,
         * the null nightMode set here forces the next updateWebAppBadge to rebuild the badge
         * bitmap. The null country key and locale force the flag to be rebuilt as well, unless the
         * fresh values are also null.
         */
        void reset() {
            badgeCount = -1;
            countryKey = null;
            badgeBitmap = null;
            countryBitmap = null;
            nightMode = null;
            locale = null;
            countryFailing = false;
        }
    }

    /**
     * Logical colors that the static iconColor turns into color resource ids. Green and Orange
     * depend on a NotificationHelper flag; the greys depend on night lock.
     */
    private enum IconTone {
        Green,
        Orange,
        Grey,
        DisabledGrey,
    }

    /**
     * Result of computeState. buildRemoteViews maps each constant to a layout, and
     * buildNotification uses it to choose action buttons and the tap intent.
     */
    public enum State {
        CONNECTED_NORMAL,
        GEO_IP_BLOCKED,
        FORCE_UPDATE,
        VPN_NOT_LOADED,
        VPN_NOT_SUPPORTED,
        DISCONNECTED_TURBO_SERVICE_UNAVAILABLE,
        DISCONNECTED_TETHERING,
        DISCONNECTED_CONNECT_TO_CLOUD,
        DISCONNECTED_THIRD_PARTY_VPN,
        DISCONNECTED_BG_DATA_RESTRICTED,
        DISCONNECTED_BATTERY_OPTIMIZATIONS
    }

    /**
     * Turns prepared values into RemoteViews for one layout. Callers either call setContent for
     * the connected dashboard, or call setPrimaryText and setSecondaryText, optionally with
     * setActionIcon, for a message. hasContent, set only by setContent, picks between the two
     * branches of build.
     */
    private static class NotificationViewBuilder {
        private final Context context;
        /**
         * True only for NightMode.NightLocked, as buildRemoteViews passes
         * nightMode.isNightLocked(); plain Night keeps day colors.
         */
        private final boolean nightMode;
        /**
         * Drives the more button, the alert rule that can hide the mobile and wifi buttons, and,
         * together with the expanded layout flag, the line limits of the message texts.
         */
        private final boolean expanded;

        private CharSequence contentTitle;
        private CharSequence contentText;
        private CharSequence primaryText;
        private CharSequence secondaryText;
        private int smallIcon;
        private Bitmap largeIcon;
        private boolean hasContent;
        private DataSaverState dataSaverState;
        private BoostState boostState;
        private IconCache cache;
        /**
         * Web app count from updateWebAppCount. The value -1 means no matching apps outside
         * whitelist mode; it is shown as 0 with a disabled grey icon.
         */
        private int contentCount;
        private Bitmap actionBitmap;
        private PendingIntent actionIntent;

        NotificationViewBuilder(Context context, boolean nightMode, boolean expanded) {
            this.context = context;
            this.nightMode = nightMode;
            this.expanded = expanded;
        }

        /**
         * Bare layout with no bindings, used only by createPlaceholderNotification for the
         * foreground start.
         */
        static RemoteViews createBaseViews(Context context) {
            return new RemoteViews(context.getPackageName(),
                    LayoutIds.notificationLayout);
        }

        /**
         * Resolves a tone with this builder's night-lock flag. The result is a color resource id,
         * not a color, so text colors wrap it in ContextCompat.getColor.
         */
        private int iconColor(IconTone tone) {
            return SavingsMasterNotification.iconColor(tone, nightMode);
        }

        /**
         * Leaves the layout's own colors in day mode. In night-lock mode the root becomes fully
         * transparent (color 0), while both background panels and the title and message take night
         * color resources.
         */
        private void applyNightColors(RemoteViews views) {
            if (nightMode) {
                views.setInt(ViewIds.root,
                        "setBackgroundColor", 0);
                views.setInt(ViewIds.backgroundPrimary,
                        "setBackgroundColor",
                        ContextCompat.getColor(context, ColorRes.backgroundColor));
                views.setInt(ViewIds.backgroundSecondary,
                        "setBackgroundColor",
                        ContextCompat.getColor(context, ColorRes.backgroundColor));
                views.setTextColor(ViewIds.title,
                        ContextCompat.getColor(context, ColorRes.primaryTextColor));
                views.setTextColor(ViewIds.message,
                        ContextCompat.getColor(context, ColorRes.secondaryTextColor));
            }
        }

        /**
         * Colors the dashboard slots. It is called only from the content branch of build, after
         * setContent has supplied dataSaverState and boostState; without them it would dereference
         * null.
         */
        private void applyStatusIcons(RemoteViews views) {
            int savingsColor;
            int savingsIcon;
            // Savings on gives a green icon and savings off an orange one, each in a mobile or
            // wifi variant chosen by networkConnected.
            if (dataSaverState.savingsOn) {
                savingsColor = iconColor(IconTone.Green);
                savingsIcon = (dataSaverState.networkConnected) ? DrawableIds.savingsMobileOnIcon
                        : DrawableIds.savingsWifiOnIcon;
            } else {
                savingsColor = iconColor(IconTone.Orange);
                savingsIcon = (dataSaverState.networkConnected) ? DrawableIds.savingsMobileOffIcon
                        : DrawableIds.savingsWifiOffIcon;
            }

            views.setImageViewBitmap(ViewIds.savingsIcon,
                    DrawableHelper.getBitmap(context, savingsIcon, DimenRes.smallIconSize,
                            savingsColor));
            views.setTextColor(ViewIds.savingsText,
                    ContextCompat.getColor(context, savingsColor));

            // The mobile slot is restyled only while some network is connected; otherwise it keeps
            // the layout's image, and build hides the mobile button in that case.
            if (UiUtils.isNetworkConnected(context)) {
                if (ConnectivityMonitor.getInstance(context).isMobileConnected()) {
                    IconTone tone = IconTone.Grey;
                    views.setImageViewBitmap(ViewIds.mobileIcon,
                            DrawableHelper.getBitmap(context, DrawableIds.mobileIcon,
                                    DimenRes.smallIconSize, iconColor(tone)));
                    views.setTextColor(ViewIds.mobileText,
                            ContextCompat.getColor(context, iconColor(tone)));
                } else {
                    IconTone tone = IconTone.DisabledGrey;
                    views.setImageViewBitmap(ViewIds.mobileIcon,
                            DrawableHelper.getBitmap(context, DrawableIds.mobileIcon,
                                    DimenRes.smallIconSize, iconColor(tone)));
                    views.setTextColor(ViewIds.mobileText,
                            ContextCompat.getColor(context, iconColor(tone)));
                }
            }

            // The wifi slot is always restyled: grey when wifi is connected, disabled grey
            // otherwise.
            if (ConnectivityMonitor.getInstance(context).isWifiConnected()) {
                IconTone tone = IconTone.Grey;
                views.setImageViewBitmap(ViewIds.wifiIcon,
                        DrawableHelper.getBitmap(context, DrawableIds.wifiIcon,
                                DimenRes.smallIconSize, iconColor(tone)));
                views.setTextColor(ViewIds.wifiText,
                        ContextCompat.getColor(context, iconColor(tone)));
            } else {
                IconTone tone = IconTone.DisabledGrey;
                views.setImageViewBitmap(ViewIds.wifiIcon,
                        DrawableHelper.getBitmap(context, DrawableIds.wifiIcon,
                                DimenRes.smallIconSize, iconColor(tone)));
                views.setTextColor(ViewIds.wifiText,
                        ContextCompat.getColor(context, iconColor(tone)));
            }

            // LOW, MEDIUM and HIGH share the green on icon; only OFF gets the orange off icon.
            switch (boostState.level) {
                case OFF: {
                    IconTone tone = IconTone.Orange;
                    views.setImageViewBitmap(ViewIds.boostIcon,
                            DrawableHelper.getBitmap(context, DrawableIds.boostOffIcon,
                                    DimenRes.smallIconSize, iconColor(tone)));
                    views.setTextColor(ViewIds.boostText,
                            ContextCompat.getColor(context, iconColor(tone)));
                    break;
                }
                case LOW:
                case MEDIUM:
                case HIGH: {
                    IconTone tone = IconTone.Green;
                    views.setImageViewBitmap(ViewIds.boostIcon,
                            DrawableHelper.getBitmap(context, DrawableIds.boostOnIcon,
                                    DimenRes.smallIconSize, iconColor(tone)));
                    views.setTextColor(ViewIds.boostText,
                            ContextCompat.getColor(context, iconColor(tone)));
                    break;
                }
                default:
                    break;
            }

            // Colored under the same condition under which build shows the ultra button. A count
            // of 0 or more is grey and the -1 marker is disabled grey; for example, -1 gives a
            // disabled grey icon next to the text for 0.
            if (BoostManager.isEnabled() && UiUtils.shouldUseCompactLayout(context)) {
                IconTone tone = (contentCount >= 0) ? IconTone.Grey : IconTone.DisabledGrey;
                views.setImageViewBitmap(ViewIds.ultraIcon,
                        DrawableHelper.getBitmap(context, DrawableIds.ultraIcon,
                                DimenRes.smallIconSize, iconColor(tone)));
                views.setTextColor(ViewIds.ultraText,
                        ContextCompat.getColor(context, iconColor(tone)));
            }
        }

        /**
         * Creates a fresh RemoteViews on each call, so nothing from an earlier post carries over.
         * The common parts come first, then either the dashboard branch or the message branch sets
         * visibility, texts and click targets.
         */
        public RemoteViews build() {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    LayoutIds.notificationLayout);

            // Copies the current configuration's layout direction onto the root, so right-to-left
            // locales mirror the custom layout.
            views.setInt(ViewIds.root, "setLayoutDirection",
                    context.getResources().getConfiguration().getLayoutDirection());

            applyNightColors(views);

            // The cache arrives only through setContent, so message layouts keep the layout's
            // default badge and country images.
            if (cache != null) {
                views.setImageViewBitmap(ViewIds.badgeIcon, cache.badgeBitmap);
                views.setImageViewBitmap(ViewIds.countryIcon, cache.countryBitmap);
            }

            // The large status image is always the disconnected drawable tinted grey, and it is
            // skipped if DrawableHelper returns null.
            IconTone boltChoice = IconTone.Grey;

            Bitmap largeBitmap = DrawableHelper.getBitmap(context,
                    DrawableIds.disconnectedIcon, DimenRes.bigIconSize, iconColor(boltChoice));
            if (largeBitmap != null) {
                views.setImageViewBitmap(ViewIds.statusIcon, largeBitmap);
            }

            // setSmallIcon clears largeIcon, so after that call the resource icon is used.
            if (largeIcon != null) {
                views.setImageViewBitmap(ViewIds.icon, largeIcon);
            } else {
                views.setImageViewResource(ViewIds.icon, smallIcon);
            }

            // Dashboard branch: hides the message parts and the action button, then binds each
            // slot's text, visibility and click intent.
            if (hasContent) {
                views.setViewVisibility(ViewIds.icon, View.GONE);
                views.setViewVisibility(ViewIds.messageContainer, View.GONE);
                views.setViewVisibility(ViewIds.actionButton, View.GONE);
                views.setViewVisibility(ViewIds.dashboardContainer, View.VISIBLE);

                views.setOnClickPendingIntent(ViewIds.badgeIcon,
                        BoostNotificationManager.getActionPendingIntent35(context));

                // networkAlert hides the buttons of networks that are not connected. On phones it
                // starts true when extra details are enabled or this view is not expanded; on
                // tablets it stays false, so the two buttons are never hidden for this reason.
                boolean networkAlert = false;
                if (!UiUtils.isTablet(context.getResources())) {
                    networkAlert = FeatureFlags.showExtraDetails || !expanded;
                }

                // It additionally needs a connection, and either boost disabled or the compact
                // layout. Example: a collapsed phone view with only wifi connected and boost
                // disabled gives true, so the mobile button is hidden and the wifi button stays
                // visible.
                boolean connectedAlert = networkAlert
                        && UiUtils.isNetworkConnected(context)
                        && (!BoostManager.isEnabled() || UiUtils.shouldUseCompactLayout(context));

                networkAlert = connectedAlert;

                boolean mobileConnected = ConnectivityMonitor.getInstance(
                        context).isMobileConnected();
                boolean wifiConnected = ConnectivityMonitor.getInstance(context).isWifiConnected();

                // With no network at all, the mobile button is hidden outright and its text is
                // left unset.
                if (UiUtils.isNetworkConnected(context)) {
                    views.setTextViewText(ViewIds.mobileText, contentTitle);
                    views.setOnClickPendingIntent(ViewIds.mobileButton,
                            BoostNotificationManager.getActionPendingIntent11(context));
                    views.setViewVisibility(ViewIds.mobileButton,
                            networkAlert && !mobileConnected && wifiConnected ? View.GONE
                                    : View.VISIBLE);
                } else {
                    views.setViewVisibility(ViewIds.mobileButton, View.GONE);
                }

                views.setTextViewText(ViewIds.savingsText, dataSaverState.text);
                // A local value, separate from the outer field of the same name. On mobile it is
                // intent 11 when the web is ready or traffic is restricted, otherwise intent 17;
                // off mobile it is intent 12.
                PendingIntent dataSaverIntent =
                        dataSaverState.networkConnected ? (FeatureFlags.isWebReady()
                                || TrafficPolicy.isRestricted())
                                ? BoostNotificationManager.getActionPendingIntent11(
                                context)
                                : BoostNotificationManager.getActionPendingIntent17(
                                        context)
                                : BoostNotificationManager.getActionPendingIntent12(
                                        context);
                views.setOnClickPendingIntent(ViewIds.savingsButton, dataSaverIntent);

                views.setTextViewText(ViewIds.wifiText, contentText);
                views.setOnClickPendingIntent(ViewIds.wifiButton,
                        BoostNotificationManager.getPendingIntentForCode(context, 52));
                // The wifi button stays visible unless the alert rule applies and wifi is down.
                views.setViewVisibility(ViewIds.wifiButton,
                        networkAlert && !wifiConnected ? View.GONE : View.VISIBLE);

                // With boost enabled, the boost button is hidden. Only in the compact layout does
                // the ultra button appear, showing the app count clamped at zero, so -1 reads as
                // 0.
                if (BoostManager.isEnabled()) {
                    views.setViewVisibility(ViewIds.boostButton, View.GONE);
                    if (UiUtils.shouldUseCompactLayout(context)) {
                        views.setViewVisibility(ViewIds.ultraButton, View.VISIBLE);
                        views.setTextViewText(ViewIds.ultraText,
                                StringUtils.formatCount(Math.max(0, contentCount)));
                        views.setOnClickPendingIntent(ViewIds.ultraButton,
                                BoostNotificationManager.getActionPendingIntent14(context));
                    }
                } else {
                    views.setTextViewText(ViewIds.boostText, boostState.text);
                    // Request code 25 when savings are off and the feature config is enabled, 0
                    // otherwise.
                    PendingIntent boostIntent = !boostState.enabled && FeatureFlags.getConfig().isEnabled()
                            ? BoostNotificationManager.getPendingIntentForCode(context, 25)
                            : BoostNotificationManager.getPendingIntentForCode(context, 0);
                    views.setOnClickPendingIntent(ViewIds.boostButton, boostIntent);
                }

                // The more button appears only in views built with expanded true.
                views.setViewVisibility(ViewIds.moreButton, expanded ? View.VISIBLE : View.GONE);
                views.setOnClickPendingIntent(ViewIds.moreButton,
                        BoostNotificationManager.getActionPendingIntent16(context));

                applyStatusIcons(views);
            } else {
                // Message branch, used for every State except CONNECTED_NORMAL. The small icon is
                // hidden whenever the expanded layout flag is on.
                views.setViewVisibility(ViewIds.messageContainer, View.VISIBLE);
                views.setViewVisibility(ViewIds.dashboardContainer, View.GONE);
                views.setViewVisibility(ViewIds.icon,
                        FeatureFlags.useExpandedLayout ? View.GONE : View.VISIBLE);

                views.setTextViewText(ViewIds.title, primaryText);
                views.setTextViewText(ViewIds.message, secondaryText);
                // The 5 and 9 line limits apply only to expanded-layout views that were built with
                // expanded true.
                if (FeatureFlags.useExpandedLayout && expanded) {
                    views.setInt(ViewIds.title, "setMaxLines", 5);
                    views.setInt(ViewIds.message, "setMaxLines", 9);
                }

                // The inline action button appears only without the expanded layout, and only when
                // both the bitmap and the intent were set. With the expanded layout,
                // buildNotification adds notification actions for the same states instead.
                if (!FeatureFlags.useExpandedLayout && actionBitmap != null && actionIntent != null) {
                    views.setViewVisibility(ViewIds.actionButton, View.VISIBLE);
                    views.setImageViewBitmap(ViewIds.actionIcon, actionBitmap);
                    views.setOnClickPendingIntent(ViewIds.actionButton, actionIntent);
                } else {
                    views.setViewVisibility(ViewIds.actionButton, View.GONE);
                }
            }

            return views;
        }

        /**
         * Ignores the call unless both arguments are non-null and keeps any earlier pair, so a
         * null bitmap from DrawableHelper leaves the button hidden.
         */
        NotificationViewBuilder setActionIcon(Bitmap bitmap, PendingIntent intent) {
            if (bitmap != null && intent != null) {
                actionBitmap = bitmap;
                actionIntent = intent;
            }
            return this;
        }

        /**
         * Switches build to the dashboard branch. The state objects and the cache are kept by
         * reference and are read when build runs.
         */
        NotificationViewBuilder setContent(CharSequence title, CharSequence text,
                DataSaverState dataSaverState, BoostState signalState, IconCache cache, int count) {
            this.hasContent = true;
            this.contentTitle = title;
            this.contentText = text;
            this.dataSaverState = dataSaverState;
            this.boostState = signalState;
            this.cache = cache;
            this.contentCount = count;
            return this;
        }

        /**
         * Clearing largeIcon makes build use this resource instead of a bitmap.
         */
        NotificationViewBuilder setSmallIcon(int icon) {
            this.largeIcon = null;
            this.smallIcon = icon;
            return this;
        }

        NotificationViewBuilder setSecondaryText(int resId) {
            this.secondaryText = context.getText(resId);
            return this;
        }

        NotificationViewBuilder setPrimaryText(int resId) {
            this.primaryText = context.getText(resId);
            return this;
        }
    }

    public static class TimerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Acts only if the night mode really changed. It drops cached bitmaps drawn with the old
     * greys, cancels id 4 and rebuilds. onStart true forces the post, because updateNightMode
     * inside updateNotification now reports no change.
     */
    private void resetNightNotification() {
        if (updateNightMode()) {
            iconCache.reset();
            notificationManager.cancel(4);
            updateNotification(true);
        }
    }

    /**
     * The checks run in a fixed order and the first match wins, so earlier causes mask later ones.
     * Example: native code loaded, VPN supported, no forced update, VPN running, tethering on and
     * a third-party VPN active gives DISCONNECTED_TETHERING. CONNECTED_NORMAL results only when
     * every check fails.
     */
    private State computeState(Context context) {
        if (!BoostApplication.isNativeLoaded())
            return State.VPN_NOT_LOADED;

        if (!VpnStateManager.isVpnSupported())
            return State.VPN_NOT_SUPPORTED;

        if (ForceUpdateManager.isForceUpdateRequired())
            return State.FORCE_UPDATE;

        // A user disconnect, a VPN that is not running, or a VPN exclusion each lead to the
        // connect-to-cloud state.
        if (SettingsFacade.isDisconnectedByUser(context) || !VpnStateManager.getInstance(context).isRunning()
                || VpnStateManagerUtils.isVpnExcluded(context))
            return State.DISCONNECTED_CONNECT_TO_CLOUD;

        if (TetheringManager.getInstance(context).isTetheringEnabled())
            return State.DISCONNECTED_TETHERING;

        if (ThirdPartyVpnManager.getInstance().isActive())
            return State.DISCONNECTED_THIRD_PARTY_VPN;

        if (DataRestrictionMonitor.getInstance(context).isDataBlockedEnabled())
            return State.DISCONNECTED_BG_DATA_RESTRICTED;

        if (BatteryOptimizationManager.getInstance().isIgnoringBatteryOptimizations())
            return State.DISCONNECTED_BATTERY_OPTIMIZATIONS;

        AppSettings appSettings = AppSettings.getInstance(context);
        if (appSettings.getSetting(AppSettings.SettingKey.PERIODIC_GEOIP_CHECK_ENABLED))
            return State.GEO_IP_BLOCKED;

        return State.CONNECTED_NORMAL;
    }

    /**
     * A minimal ongoing notification at min priority with the bare layout. onServiceStart passes
     * it to startForeground under id 4, and later notify calls with the same id replace it.
     */
    public static Notification createPlaceholderNotification(Context context) {
        RemoteViews rv = NotificationViewBuilder.createBaseViews(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                BoostNotificationManager.ensureChannel(
                        BoostNotificationManager.ChannelType.GenericChannel));
        builder.setOngoing(true)
                .setGroup("master.group")
                .setGroupSummary(false)
                .setVisibility(1)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(DrawableIds.smallIcon)
                .setPriority(Notification.PRIORITY_MIN)
                .setContent(rv);
        return builder.build();
    }

    /**
     * Custom views come from buildRemoteViews. With the expanded layout flag they become the
     * content and big content views under DecoratedCustomViewStyle; otherwise the single view goes
     * through setContent.
     */
    private Notification buildNotification(State notificationState, boolean onStart) {
        RemoteViews rv = buildRemoteViews(notificationState, true);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext,
                BoostNotificationManager.ensureChannel(
                        BoostNotificationManager.ChannelType.GenericChannel));

        // updateNotification passes false, so ongoing, group, priority and when are set on every
        // posted build.
        if (!onStart) {
            builder.setOngoing(true)
                    .setGroup("master.group")
                    .setGroupSummary(false)
                    .setPriority(notificationPriority())
                    .setShowWhen(false)
                    .setWhen(startTime);
        }
        // Null sound plus setOnlyAlertOnce keep the frequent reposts under id 4 quiet after the
        // first alert.
        builder.setSmallIcon(DrawableIds.smallIcon)
                .setColor(ContextCompat.getColor(appContext, ColorRes.notificationColor))
                .setSound(null)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setVisibility(1)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);

        if (FeatureFlags.useExpandedLayout) {
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            // The content view is built with expanded true and the big content view with expanded
            // false, each by its own builder.
            builder.setCustomBigContentView(buildRemoteViews(notificationState, false));
            builder.setCustomContentView(rv);

            // Action buttons are added for four states whose cause has a settings or reconnect
            // target. They stand in for the inline action button, which build shows only without
            // the expanded layout.
            switch (notificationState) {
                case DISCONNECTED_TETHERING:
                    builder.addAction(0, appContext.getString(StringIds.settingsAction),
                            tetheringIntent);
                    break;
                case DISCONNECTED_CONNECT_TO_CLOUD:
                    builder.addAction(0, appContext.getString(StringIds.reconnectAction),
                            cloudIntent);
                    break;
                case DISCONNECTED_BG_DATA_RESTRICTED:
                    builder.addAction(0, appContext.getString(StringIds.settingsAction),
                            backgroundDataIntent);
                    break;
                case DISCONNECTED_BATTERY_OPTIMIZATIONS:
                    builder.addAction(0, appContext.getString(StringIds.reconnectAction),
                            batteryIntent);
                    break;
                default:
                    break;
            }
        } else {
            builder.setContent(rv);
        }

        // Tap target: connected opens connectIntent, connect-to-cloud opens upgradeIntent, battery
        // optimizations opens batteryIntent, and every other state opens dataSaverIntent.
        switch (notificationState) {
            case CONNECTED_NORMAL:
                builder.setContentIntent(connectIntent);
                break;
            case DISCONNECTED_CONNECT_TO_CLOUD:
                builder.setContentIntent(upgradeIntent);
                break;
            case DISCONNECTED_BATTERY_OPTIMIZATIONS:
                builder.setContentIntent(batteryIntent);
                break;
            default:
                builder.setContentIntent(dataSaverIntent);
                break;
        }

        return builder.build();
    }

    /**
     * Each case builds with the current night lock and the given expanded flag. CONNECTED_NORMAL
     * passes the cached usage texts, the state objects, the icon cache and the app count. The
     * other cases set title and message strings, and four of them add an action icon with its
     * intent.
     */
    private RemoteViews buildRemoteViews(State notificationState, boolean expanded) {
        RemoteViews result;
        // Every State constant has a case here, so the null default is not reached for a non-null
        // state.
        switch (notificationState) {
            case CONNECTED_NORMAL:
                result = new NotificationViewBuilder(appContext, nightMode.isNightLocked(),
                        expanded).setSmallIcon(DrawableIds.viewSmallIcon)
                                .setContent(formatText(true, savingsMobileText),
                                        formatText(true, savingsWifiText), dataSaverState,
                                        boostState, iconCache, webAppCount)
                                .build();
                break;
            case DISCONNECTED_TETHERING:
                result = new NotificationViewBuilder(appContext, nightMode.isNightLocked(),
                        expanded).setSmallIcon(DrawableIds.viewSmallIcon)
                                .setPrimaryText(StringIds.disconnectedTitle)
                                .setSecondaryText(StringIds.tetheringMessage)
                                .setActionIcon(DrawableHelper.getBitmap(appContext,
                                        DrawableIds.disconnectedIcon, DimenRes.iconSize,
                                        ColorRes.actionIconColor), tetheringIntent)
                                .build();
                break;
            case DISCONNECTED_CONNECT_TO_CLOUD:
                result = new NotificationViewBuilder(appContext, nightMode.isNightLocked(),
                        expanded).setSmallIcon(DrawableIds.viewSmallIcon)
                                .setPrimaryText(StringIds.disconnectedTitle)
                                .setSecondaryText(StringIds.connectMessage)
                                .setActionIcon(DrawableHelper.getBitmap(appContext,
                                        DrawableIds.cloudIcon, DimenRes.iconSize,
                                        ColorRes.actionIconColor), cloudIntent)
                                .build();
                break;
            case FORCE_UPDATE:
                result = new NotificationViewBuilder(appContext, nightMode.isNightLocked(),
                        expanded).setSmallIcon(DrawableIds.viewSmallIcon)
                                .setPrimaryText(StringIds.forceUpdateTitle)
                                .setSecondaryText(StringIds.forceUpdateMessage)
                                .build();
                break;
            case GEO_IP_BLOCKED:
                result = new NotificationViewBuilder(appContext, nightMode.isNightLocked(),
                        expanded).setSmallIcon(DrawableIds.viewSmallIcon)
                                .setPrimaryText(StringIds.disconnectedTitle)
                                .setSecondaryText(StringIds.geoIpBlockedMessage)
                                .build();
                break;
            case VPN_NOT_LOADED:
                result = new NotificationViewBuilder(appContext, nightMode.isNightLocked(),
                        expanded).setSmallIcon(DrawableIds.viewSmallIcon)
                                .setPrimaryText(StringIds.vpnNotLoadedTitle)
                                .setSecondaryText(StringIds.vpnNotLoadedMessage)
                                .build();
                break;
            case VPN_NOT_SUPPORTED:
                result = new NotificationViewBuilder(appContext, nightMode.isNightLocked(),
                        expanded).setSmallIcon(DrawableIds.viewSmallIcon)
                                .setPrimaryText(StringIds.disconnectedTitle)
                                .setSecondaryText(StringIds.vpnNotSupportedMessage)
                                .build();
                break;
            case DISCONNECTED_BG_DATA_RESTRICTED:
                result = new NotificationViewBuilder(appContext, nightMode.isNightLocked(),
                        expanded).setSmallIcon(DrawableIds.viewSmallIcon)
                                .setPrimaryText(StringIds.disconnectedTitle)
                                .setSecondaryText(StringIds.bgDataRestrictedMessage)
                                .setActionIcon(DrawableHelper.getBitmap(appContext,
                                        DrawableIds.disconnectedIcon, DimenRes.iconSize,
                                        ColorRes.actionIconColor), backgroundDataIntent)
                                .build();
                break;
            case DISCONNECTED_TURBO_SERVICE_UNAVAILABLE:
                result = new NotificationViewBuilder(appContext, nightMode.isNightLocked(),
                        expanded).setSmallIcon(DrawableIds.viewSmallIcon)
                                .setPrimaryText(StringIds.disconnectedTitle)
                                .setSecondaryText(StringIds.turboUnavailableMessage)
                                .build();
                break;
            case DISCONNECTED_THIRD_PARTY_VPN:
                result = new NotificationViewBuilder(appContext, nightMode.isNightLocked(),
                        expanded).setSmallIcon(DrawableIds.viewSmallIcon)
                                .setPrimaryText(StringIds.disconnectedTitle)
                                .setSecondaryText(StringIds.thirdPartyVpnMessage)
                                .build();
                break;
            case DISCONNECTED_BATTERY_OPTIMIZATIONS:
                result = new NotificationViewBuilder(appContext,
                        nightMode.isNightLocked(), expanded)
                                .setSmallIcon(DrawableIds.viewSmallIcon)
                                .setPrimaryText(StringIds.disconnectedTitle)
                                .setSecondaryText(StringIds.connectMessage)
                                .setActionIcon(DrawableHelper.getBitmap(appContext,
                                        DrawableIds.cloudIcon, DimenRes.iconSize,
                                        ColorRes.actionIconColor), batteryIntent)
                                .build();
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * Static so that the builder and updateWebAppBadge share one mapping. It returns a color
     * resource id; the initial -1 is replaced by all four IconTone cases.
     */
    static private int iconColor(IconTone type, boolean nightLocked) {
        int colorResId = -1;
        switch (type) {
            case Green:
                colorResId = NotificationHelper.pickByFlag(ColorRes.greenColor,
                        ColorRes.greenDisabledColor);
                break;
            case Orange:
                colorResId = NotificationHelper.pickByFlag(ColorRes.orangeColor,
                        ColorRes.orangeDisabledColor);
                break;
            case Grey:
                // Night lock swaps each grey for its night variant; Green and Orange ignore it.
                colorResId = nightLocked ? ColorRes.greyNightColor : ColorRes.greyColor;
                break;
            case DisabledGrey:
                colorResId = nightLocked ? ColorRes.disabledGreyNightColor
                        : ColorRes.disabledGreyColor;
                break;
        }
        return colorResId;
    }

    /**
     * Application context taken in the constructor and kept for the instance's lifetime.
     */
    private Context appContext;

    /**
     * These intents are created once in the constructor and reused for every build.
     */
    private PendingIntent dataSaverIntent;
    private PendingIntent connectIntent;
    private PendingIntent upgradeIntent;
    private PendingIntent tetheringIntent;
    private PendingIntent cloudIntent;
    private PendingIntent backgroundDataIntent;
    private PendingIntent batteryIntent;

    private NotificationManager notificationManager;
    private com.opera.max.web.WebUsageManager trafficMonitor;

    /**
     * Month-to-date usage trackers for the mobile and wifi carriers. They are null before
     * reloadTimelines and after releaseTimelines.
     */
    private com.opera.max.web.WebUsage.SummaryTracker mobileTimeline;
    private com.opera.max.web.WebUsage.SummaryTracker wifiTimeline;
    /**
     * Whether id 4 counts as posted. It is set true in onServiceStart before the first update, so
     * a first result of "hide" goes through the hide path.
     */
    private boolean notificationShown;
    /**
     * Count of matching web apps, or -1 for none outside whitelist mode; it is refreshed only in
     * CONNECTED_NORMAL.
     */
    private int webAppCount;
    private boolean roaming;
    private String locale;

    /**
     * Created lazily by getInstance; within this class it is assigned nowhere else.
     */
    private static SavingsMasterNotification instance;

    private boolean uiReady;
    /**
     * Null until the first updateVpnState. The state-guarded update methods compare it with
     * CONNECTED_NORMAL, so a null state makes them skip.
     */
    private State state;
    private String savingsMobileText;
    private String savingsWifiText;
    /**
     * Last read notification setting: Disabled hides the notification and PinnedToTop raises its
     * priority.
     */
    private AppSettings.NotificationState notificationPriority;
    private boolean wifiConnected;
    private boolean mobileConnected;
    private boolean directMode;
    /**
     * Recorded at service start and passed to setWhen on each build.
     */
    private long startTime;
    /**
     * Starts as Normal, so the first updateNightMode reports a change only when night or
     * night-locked mode is already active.
     */
    private NightMode nightMode = NightMode.Normal;
    private final DataSaverState dataSaverState = new DataSaverState();
    private final BoostState boostState = new BoostState();
    private final IconCache iconCache = new IconCache();

    /**
     * Timer that lets the boost countdown text be recomputed. It is created in onServiceStart,
     * started in updateBoostState and released in onServiceStop.
     */
    private final TimerFactory.TimerHolder uptimeTimer = new TimerFactory.TimerHolder(
            TimerFactory.TimerType.UPTIME);

    /**
     * Called when a usage tracker reloads. It forces a repost with onStart true only when the
     * formatted usage texts changed.
     */
    private final WebUsage.LoaderListener timelineListener = new WebUsage.LoaderListener() {
        @Override
        public void onLoaderUpdated(WebUsage.Loader tracker) {
            if (updateUsageChanged())
                updateNotification(true);
        }
    };

    private final TimeManager.TimeChangeListener timeListener = new SavingsTimeoutListener(this);

    /**
     * Refreshes only for the listed settings and for the master notification state quality; every
     * other key is ignored.
     */
    private final AppSettings.SettingsListenerAdapter vpnStateListener = new AppSettings.SettingsListenerAdapter() {
        @Override
        public void onSettingChanged(AppSettings.SettingKey settingKey, boolean newValue) {
            switch (settingKey) {
                case MOBILE_SAVINGS:
                case WIFI_SAVINGS:
                case TURBO_SERVICE_AVAILABLE:
                case PERIODIC_GEOIP_CHECK_ENABLED:
                case DISCONNECTED_BY_USER:
                case VPN_DIRECT_MODE_ON_MOBILE:
                case VPN_DIRECT_MODE_ON_WIFI:
                    refresh();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onQualityChanged(AppSettings.QualityKey key, int value) {
            switch (key) {
                case MASTER_NOTIFICATION_STATE:
                    refresh();
                    break;
                default:
                    break;
            }
        }
    };

    private final TimerFactory.TimerCallback uptimeListener = new SavingsTaskListener(this);

    private final VpnStateManager.VpnStatusListener vpnStatusListener = new VpnStateListener(this);

    private final TetheringManager.TetherListener tetheringListener = new SavingsTetheringListener(this);

    private final ThirdPartyVpnManager.Listener thirdPartyVpnListener = new ThirdPartyVpnListener(this);

    private final DataRestrictionMonitor.StateListener backgroundDataListener = new SavingsBackgroundDataListener(this);

    private final BatteryOptimizationManager.WhitelistListener batteryListener = new SavingsBatteryListener(this);

    private final ConnectivityMonitor.NetworkListener networkListener = new SavingsConnectivityListener(this);

    private final LocaleUtils.LocaleListener localeListener = new LocaleChangeListener(this);

    private final VpnStateManager.VpnModeListener vpnModeListener = new VpnStateCallback(this);

    private final RoamingStateMonitor.RoamingListener roamingListener = new SavingsRoamingListener(this);

    private final StateListener appListener = new SavingsAppListener(this);

    private final ipc.StateListener appStateListener = new SavingsAppStateListener(this);

    private final BaseTimer.TimerListener boostListener = new SavingsNotificationBoostListener(this);

    private final WebWhitelistManager.ChangeListener whitelistListener = new SavingsWhitelistListener(this);

    private final WebAppBadges.BadgeListener webAppBadgeListener = new SavingsBadgeListener(this);

    private final CountryManager.CountryListener countryListener = new SavingsCountryListener(this);

    private final NotificationHelper.Callback notificationCallback = new SavingsNotificationHelperListener(this);

    /**
     * Any change to the active, mobile or wifi state of the web connection triggers a refresh.
     */
    private final com.opera.max.web.WebConnectionManager.StateListener webStateListener = new com.opera.max.web.WebConnectionManager.StateAdapter() {
        @Override
        public void onActiveChanged(boolean active) {
            refresh();
        }

        @Override
        public void onMobileChanged(boolean enabled) {
            refresh();
        }

        @Override
        public void onWifiChanged(boolean enabled) {
            refresh();
        }
    };

    private final WebPolicyMonitor.Listener webPolicyListener = new SavingsWebPolicyListener(this);

    private final ScreenStateMonitor.StateCallback screenStateCallback = new SavingsScreenStateListener(this);

    // Entry points used by the listener classes above.
    public static void onUptimeTimer(SavingsMasterNotification notification) {
        notification.refresh();
    }

    public static void onVpnStatusChanged(SavingsMasterNotification notification) {
        notification.refresh();
    }

    /**
     * A time change rebuilds the trackers, so TimeSpan.thisMonth() is evaluated again rather than
     * the old span being kept.
     */
    public static void onTimeChanged(SavingsMasterNotification notification) {
        notification.reloadTimelinesDefault();
    }

    /**
     * Web policy and screen state feed updateNightMode, so these two callbacks go through
     * resetNightNotification instead of a plain refresh.
     */
    public static void onWebPolicyChanged(SavingsMasterNotification notification) {
        notification.resetNightNotification();
    }

    public static void onTetheringChanged(SavingsMasterNotification notification) {
        notification.refresh();
    }

    public static void onConnectivityChanged(SavingsMasterNotification notification,
            NetworkInfo info) {
        notification.onNetworkChanged(info);
    }

    public static void onThirdPartyVpnChanged(SavingsMasterNotification notification) {
        notification.refresh();
    }

    public static void onBackgroundDataChanged(SavingsMasterNotification notification) {
        notification.refresh();
    }

    public static void onBatteryOptimizationChanged(SavingsMasterNotification notification) {
        notification.refresh();
    }

    public static void onLocaleChanged(SavingsMasterNotification notification) {
        notification.refresh();
    }

    public static void onVpnModeChanged(SavingsMasterNotification notification) {
        notification.refresh();
    }

    public static void onScreenStateChanged(SavingsMasterNotification notification) {
        notification.resetNightNotification();
    }

    public static void onBoostTimerChanged(SavingsMasterNotification notification,
            BaseTimer timer) {
        notification.onBoostChanged(timer);
    }

    public static void onRoamingChanged(SavingsMasterNotification notification) {
        notification.refresh();
    }

    public static void onAppsChanged(SavingsMasterNotification notification) {
        notification.refresh();
    }

    public static void onAppStateChanged(SavingsMasterNotification notification) {
        notification.refresh();
    }

    public static void onWhitelistChanged(SavingsMasterNotification notification) {
        notification.refresh();
    }

    public static void onWebAppBadgesChanged(SavingsMasterNotification notification) {
        notification.refresh();
    }

    public static void onCountryChanged(SavingsMasterNotification notification) {
        notification.refresh();
    }

    public static void onNotificationSettingsChanged(SavingsMasterNotification notification) {
        notification.refresh();
    }

    /**
     * True when mobile is connected and VPN_DIRECT_MODE_ON_MOBILE is off, or when wifi is
     * connected and VPN_DIRECT_MODE_ON_WIFI is off. Example: wifi only, with the wifi setting on,
     * gives false.
     */
    private static boolean isDirectModeActive(Context context) {
        ConnectivityMonitor cm = ConnectivityMonitor.getInstance(context);
        return (!AppSettings.getInstance(context).getSetting(
                AppSettings.SettingKey.VPN_DIRECT_MODE_ON_MOBILE) && cm.isMobileConnected())
                || (!AppSettings.getInstance(context).getSetting(
                        AppSettings.SettingKey.VPN_DIRECT_MODE_ON_WIFI) && cm.isWifiConnected());
    }

    private void reloadTimelinesDefault() {
        reloadTimelines(false);
    }

    private void onNetworkChanged(NetworkInfo networkInfo) {
        refresh();
    }

    private void onBoostChanged(BaseTimer timer) {
        refresh();
    }

    /**
     * Releasing first keeps the old trackers from still delivering to timelineListener. The new
     * ones are built and activated, then the notification is updated with onStart passed through.
     */
    private void reloadTimelines(boolean onStart) {
        releaseTimelines();

        mobileTimeline = buildTimeline(DataMode.Mobile.getCarriers());

        wifiTimeline = buildTimeline(DataMode.Wifi.getCarriers());

        mobileTimeline.setActive(true);
        wifiTimeline.setActive(true);

        // Listen to only one summary tracker
        mobileTimeline.setTimer(timeListener);

        // Both trackers must exist before a connected update, since updateUsageChanged reads them
        // both.
        updateNotification(onStart);
    }

    private void releaseTimelines() {
        if (mobileTimeline != null) {
            mobileTimeline.release();
            mobileTimeline = null;
        }

        if (wifiTimeline != null) {
            wifiTimeline.release();
            wifiTimeline = null;
        }
    }

    /**
     * An ordinary update that reposts only when a cached value changed.
     */
    private void refresh() {
        updateNotification(false);
    }

    /**
     * onStart true forces a post even when no cached value changed.
     */
    private void updateNotification(boolean onStart) {
        // Non-short-circuit | runs every update, so each cache is refreshed even after an earlier
        // one reports a change. Order matters: updateVpnState sets state before the state-guarded
        // methods, updateConnectivity sets wifiConnected before updateDataSaverState reads it, and
        // updateLocale sets locale before updateWebAppBadge compares it.
        boolean dirty = onStart
                | updateNightMode()
                | updatePriority()
                | updateLocale()
                | updateRoaming()
                | updateVpnState()
                | updateConnectivity()
                | updateUsageChanged()
                | updateWebAppCount()
                | updateDataSaverState()
                | updateBoostState()
                | updateWebAppBadge();

        // uiReady is written only here and in the constructor. Once the VPN controller is seen
        // with no disconnect reason, uiReady stays false for the life of this instance, and from
        // then on shouldShowNotification allows the notification only while it has none.
        if (uiReady) {
            if (!VpnStateController.getInstance(appContext).hasDisconnectReason()) {
                uiReady = false;
            }
        }

        // Posts when showing is allowed and either something changed or nothing is shown yet; an
        // unchanged notification that is already shown is not reposted.
        boolean newShown = shouldShowNotification();
        if (newShown && (dirty || !notificationShown)) {
            Notification notification = buildNotification(state, false);
            notificationManager.notify(4, notification);
            notificationShown = true;
        }

        // Below Android N with FeatureFlags.sandbox off, the id 4 notification is also the foreground
        // notification from onServiceStart, so it is not cancelled here.
        // NotificationControlService is started instead.
        if (!newShown && notificationShown) {
            if (shouldRunForeground()) {
                startNotificationService();
            } else {
                notificationManager.cancel(4);
            }
            // Cleared on both hide paths, so the next allowed update posts again.
            notificationShown = false;
        }
    }

    /**
     * Returns true only when the count changed; in other states the old count is kept.
     */
    private boolean updateWebAppCount() {
        boolean result = false;

        if (state == State.CONNECTED_NORMAL) {
            Set<AppManager.AppInfo> webAppSet = AppManager.peekInstance().getApps(3);
            int count = 0;
            WebWhitelistManager webWhitelistManager = WebWhitelistManager.getOrCreate(appContext);

            // Whitelist mode takes the manager's mobile count directly, zero included. Otherwise
            // it counts active apps that pass isAllowed for both flag values, and turns zero into
            // -1. Example: two qualifying apps give 2, none give -1.
            if (webWhitelistManager.isActive()) {
                count = webWhitelistManager.getMobileCount();
            } else {
                for (AppManager.AppInfo app : webAppSet) {
                    if (app.isActive() && app.isAllowed(true) && app.isAllowed(
                            false)) {
                        count++;
                    }
                }

                if (count == 0) {
                    count = -1;
                }
            }

            if (webAppCount != count) {
                webAppCount = count;
                result = true;
            }
        }

        return result;
    }

    /**
     * Web policy off gives Normal. Web policy on gives NightLocked when the night-lock flag is set
     * or the screen is locked, and Night otherwise. It stores the mode and reports whether it
     * changed.
     */
    private boolean updateNightMode() {
        NightMode mode;
        if (WebPolicyMonitor.getInstance().isEnabled()) {
            if (FeatureFlags.nightLockEnabled
                    || ScreenStateMonitor.getInstance().isLocked()) {
                mode = NightMode.NightLocked;
            } else {
                mode = NightMode.Night;
            }
        } else {
            mode = NightMode.Normal;
        }

        if (nightMode != mode) {
            nightMode = mode;
            return true;
        }

        return false;
    }

    /**
     * Runs only in CONNECTED_NORMAL; other states keep the previous values until the next
     * connected update.
     */
    private boolean updateConnectivity() {
        boolean result = false;

        if (state == State.CONNECTED_NORMAL) {
            ConnectivityMonitor cm = ConnectivityMonitor.getInstance(appContext);
            boolean mobile = cm.isMobileConnected();
            boolean wifi = cm.isWifiConnected();
            // directMode is used only in the change check, so toggling a direct mode setting while
            // connected forces a repost.
            boolean direct = isDirectModeActive(appContext);

            if (mobileConnected != mobile || wifiConnected != wifi || directMode != direct) {
                mobileConnected = mobile;
                wifiConnected = wifi;
                directMode = direct;
                result = true;
            }
        }

        return result;
    }

    /**
     * Has two independent parts, the badge bitmap and the country flag, each with its own trigger;
     * a change in either makes it return true.
     */
    private boolean updateWebAppBadge() {
        boolean result = false;

        int badgeCount = WebAppBadges.getInstance().getTotalBadgeCount();

        // Rebuilds the badge bitmap from the country or default icon, chosen by
        // CountryManager.isAvailable and tinted grey for the current night lock. WebAppBadges
        // decorates it only when the count is positive.
        if (iconCache.badgeCount != badgeCount || iconCache.nightMode != nightMode
                || !StringUtils.equals(locale, iconCache.locale)) {
            iconCache.badgeCount = badgeCount;
            iconCache.nightMode = nightMode;

            int resId = (CountryManager.isAvailable()) ? DrawableIds.countryIcon
                    : DrawableIds.defaultCountryIcon;
            Bitmap countryBitmap = DrawableHelper.getBitmap(appContext, resId,
                    DimenRes.badgeIconSize, iconColor(IconTone.Grey, nightMode.isNightLocked()));

            if (badgeCount > 0)
                countryBitmap = WebAppBadges.getInstance().decorateBitmap(appContext, countryBitmap);

            iconCache.badgeBitmap = countryBitmap;

            result = true;
        }

        // The flag part runs only when CountryManager is available; otherwise the cached flag
        // bitmap is kept.
        if (CountryManager.isAvailable()) {
            String countryId = CountryManager.getInstance().getVpnCountryId();
            CountryFlag currentCountry = (countryId != null) ? CountryManager.getInstance()
                    .getCurrentCountry() : null;
            // failed needs a VPN country id, a current country and the manager reporting failure.
            boolean failed = ((countryId != null) && (currentCountry != null)
                    && CountryManager.getInstance().isFailing());

            // With no current country but an active connection, it falls back to getSpdyCountry.
            // failed was computed before this fallback, so it stays false in that case.
            if (currentCountry == null
                    && WebConnectionManager.ensureInstance(appContext).isCurrentActive()) {
                currentCountry = CountryManager.getInstance().getSpdyCountry();
            }

            // The key "none" covers every no-country case, so moving between those cases does not
            // redraw the flag.
            String countryKey = (currentCountry != null) ? currentCountry.getCacheKey() : "none";

            if (!StringUtils.equals(iconCache.countryKey, countryKey)
                    || !StringUtils.equals(locale, iconCache.locale)
                    || failed != iconCache.countryFailing) {
                iconCache.countryKey = countryKey;

                iconCache.countryFailing = failed;
                int flagSize = UiUtils.getDimensionPixelSize2(DimenRes.flagSize);
                int tintColor = NotificationHelper.pickByFlag(ColorRes.neutralColor,
                        ColorRes.neutralDisabledColor);
                Drawable drawable;
                // Uses the country's own drawable, passing the failed flag, with a tinted fallback
                // icon if that is null; the no-country icon is used when there is no country. A
                // null drawable leaves a null bitmap.
                if (currentCountry != null) {
                    drawable = currentCountry.loadDrawable(flagSize, failed);
                    if (drawable == null) {
                        drawable = DrawableHelper.getTintedDrawable(appContext,
                                DrawableIds.countryFallbackIcon, DimenRes.iconSize, tintColor);
                    }
                } else {
                    drawable = DrawableHelper.getTintedDrawable(appContext,
                            DrawableIds.noCountryIcon, DimenRes.iconSize, tintColor);
                }
                iconCache.countryBitmap = (drawable != null)
                        ? UiUtils.drawableToBitmapSized(appContext, drawable, flagSize, flagSize)
                        : null;

                result = true;
            }
        }

        // Written after both comparisons; storing it earlier would hide a locale change from the
        // flag check.
        iconCache.locale = locale;

        return result;
    }

    /**
     * Stores the current language code and reports true when it differs from the stored one.
     */
    private boolean updateLocale() {
        boolean result = false;

        if (!StringUtils.equals(locale, LocaleUtils.getLanguageCode())) {
            locale = LocaleUtils.getLanguageCode();
            result = true;
        }

        return result;
    }

    /**
     * Stores the notification setting and reports true when it differs.
     */
    private boolean updatePriority() {
        boolean result = false;

        AppSettings.NotificationState priority = SettingsFacade.getNotificationState();
        if (notificationPriority != priority) {
            notificationPriority = priority;
            result = true;
        }

        return result;
    }

    /**
     * Runs only in CONNECTED_NORMAL, deriving level, label and the savings flag for the boost
     * slot.
     */
    private boolean updateBoostState() {
        boolean result = false;

        if (state == State.CONNECTED_NORMAL) {
            CharSequence boostLabel = null;
            BaseTimer.TimerLevel level;
            BaseTimer timer = BoostTimerManager.getInstance().getTimer();
            boolean savingsState = WebConnectionManager.ensureInstance(appContext).isAnyEnabled();

            // Uses the timer's level only while any savings mode is enabled; otherwise the level
            // is OFF.
            if (savingsState) {
                level = timer.getLevel();
            } else {
                level = BaseTimer.TimerLevel.OFF;
            }

            // With the timer enabled, the remaining time is formatted only while savings are on. A
            // null result, whether from savings being off or from formatRemaining, falls back to
            // the off label.
            if (timer.isEnabled()) {
                TimeFormatter.FormattedTime time =
                        savingsState ? timer.formatRemaining(TimeFormatter.AppearanceSpec.NORMAL)
                                : null;
                if (time == null) {
                    boostLabel = appContext.getString(StringIds.offLabel);
                } else {
                    boostLabel = time.text;
                    // Re-arms uptimeTimer with the interval the formatter reports each time a
                    // countdown is shown, so the text can be recomputed when it goes stale.
                    uptimeTimer.start(time.updateInterval, uptimeListener);
                }
            } else {
                // With the timer disabled, the label follows the level: Off for OFF, On otherwise.
                boostLabel = appContext.getString(level == BaseTimer.TimerLevel.OFF
                        ? StringIds.offLabel : StringIds.onLabel);
            }

            // Compares with TextUtil.equalsNullable so that a null label on either side is
            // handled.
            if (boostState.level != level
                    || !TextUtil.equalsNullable(boostState.text, boostLabel)
                    || boostState.enabled != savingsState) {
                boostState.level = level;
                boostState.text = boostLabel;
                boostState.enabled = savingsState;
                result = true;
            }
        }

        return result;
    }

    /**
     * roaming only contributes to the dirty flag; nothing here displays it.
     */
    private boolean updateRoaming() {
        boolean result = false;

        boolean roamingVal =
                RoamingStateMonitor.getInstance(appContext)
                        .getRoamingState() == RoamingStateMonitor.RoamingState.ROAMING_YES;
        if (roaming != roamingVal) {
            roaming = roamingVal;
            result = true;
        }

        return result;
    }

    /**
     * Runs only in CONNECTED_NORMAL. It picks the savings setting of the active network and sets
     * the On or Off label.
     */
    private boolean updateDataSaverState() {
        boolean result = false;

        if (state == State.CONNECTED_NORMAL) {
            String labelText;
            // Reads the cached wifiConnected, which updateConnectivity refreshed earlier in the
            // same chain.
            boolean mobileActive =
                    !wifiConnected && UiUtils.isNetworkConnected(appContext);

            boolean savingsEnabled = mobileActive ? SettingsFacade.isMobileSavingsOn()
                    : SettingsFacade.isWifiSavingsOn();

            if (savingsEnabled) {
                labelText = appContext.getString(StringIds.onLabel);
            } else {
                labelText = appContext.getString(StringIds.offLabel);
            }

            if (savingsEnabled != dataSaverState.savingsOn
                    || mobileActive != dataSaverState.networkConnected
                    || !StringUtils.equals(labelText, dataSaverState.text)) {
                dataSaverState.savingsOn = savingsEnabled;
                dataSaverState.networkConnected = mobileActive;
                dataSaverState.text = labelText;
                result = true;
            }
        }

        return result;
    }

    /**
     * A positive amount is formatted with formatBytes; zero or less shows formatBytesRange from 0
     * to 1,048,576 bytes. Example: mobile 0 and wifi 5,000,000 give a range text for mobile and a
     * formatted amount for wifi.
     */
    private boolean updateUsageText(WebUsage.TrafficCounter mobileTrafficCounter,
            WebUsage.TrafficCounter wifiTrafficCounter) {
        boolean updated = false;
        String savingsMobileStr;
        String savingsWifiStr;

        long mobileUsage = mobileTrafficCounter.getSentAndPending();
        long wifiUsage = wifiTrafficCounter.getSentAndPending();
        if (mobileUsage > 0L) {
            savingsMobileStr = ChartFormatter.formatBytes(mobileUsage, 2);
        } else {
            savingsMobileStr =
                    ChartFormatter.formatBytesRange(0L, 1024 * 1024,
                            2);
        }
        if (wifiUsage > 0L) {
            savingsWifiStr = ChartFormatter.formatBytes(wifiUsage, 2);
        } else {
            savingsWifiStr =
                    ChartFormatter.formatBytesRange(0L, 1024 * 1024,
                            2);
        }

        // Compares the formatted strings rather than byte counts, so growth that does not change
        // the text causes no repost.
        if (!StringUtils.equals(savingsMobileStr, savingsMobileText)
                || !StringUtils.equals(savingsWifiStr, savingsWifiText)) {
            savingsMobileText = savingsMobileStr;
            savingsWifiText = savingsWifiStr;
            updated = true;
        }

        return updated;
    }

    /**
     * Recomputes the state and reports whether it changed. It must run before the state-guarded
     * updates in the chain.
     */
    private boolean updateVpnState() {
        State prev = state;
        state = computeState(appContext);
        return prev != state;
    }

    /**
     * Only CONNECTED_NORMAL reads the trackers' counters.
     */
    private boolean updateUsageChanged() {
        switch (state) {
            case CONNECTED_NORMAL:
                return updateUsageText(mobileTimeline.takeCounter(), wifiTimeline.takeCounter());
            default:
                return false;
        }
    }

    /**
     * Shared by onServiceStart, onServiceStop and the hide path of updateNotification, so all
     * three agree on foreground mode.
     */
    private static boolean shouldRunForeground() {
        boolean run = true;

        // Foreground mode is used only below Android N (API 24) and with FeatureFlags.sandbox off.
        if (FeatureFlags.sandbox || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            run = false;
        }

        return run;
    }

    /**
     * Synchronized lazy creation; the context of later calls is ignored once the instance exists.
     */
    public static synchronized SavingsMasterNotification getInstance(Context context) {
        if (instance == null) {
            instance = new SavingsMasterNotification(context);
        }
        return instance;
    }

    private SavingsMasterNotification(Context context) {
        appContext = context.getApplicationContext();
        dataSaverIntent = BoostNotificationManager.getMainPendingIntent(context, false);
        connectIntent = BoostNotificationManager.getActionPendingIntent35(context);
        upgradeIntent = BoostNotificationManager.getActionPendingIntent3(context);
        tetheringIntent = TetheringManager.getSettingsPendingIntent(context);
        cloudIntent = BoostNotificationManager.getActionPendingIntent36(context);
        backgroundDataIntent = DataRestrictionMonitor.getDataUsageSettingsPendingIntent(context);
        batteryIntent = BoostNotificationManager.getBatteryOptimizationPendingIntent(context);
        notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        trafficMonitor = com.opera.max.web.WebUsageManager.getInstance(context);
        // True only when the UI service has started and the user has not disconnected.
        uiReady =
                BoostUIService.isStarted() && !SettingsFacade.isDisconnectedByUser(appContext);
    }

    /**
     * PinnedToTop maps to high priority and every other value to default. Disabled never gets
     * here, because shouldShowNotification blocks the build first.
     */
    private int notificationPriority() {
        return (notificationPriority == AppSettings.NotificationState.PinnedToTop)
                ? Notification.PRIORITY_HIGH
                : Notification.PRIORITY_DEFAULT;
    }

    /**
     * Empty text becomes "-". Other text goes through formatPrefixed, and the raw text is used
     * when that returns null.
     */
    private CharSequence formatText(boolean positive, String text) {
        if (StringUtils.isEmpty(text)) {
            return "-";
        } else {
            CharSequence result = ChartFormatter.formatPrefixed(positive, text, false);
            return (result != null) ? result : text;
        }
    }

    /**
     * Used on the hide path instead of cancelling id 4 while it serves as the foreground
     * notification.
     */
    private void startNotificationService() {
        appContext.startService(new Intent(appContext, NotificationControlService.class));
    }

    /**
     * Loads this month's usage for the given carriers; timelineListener receives the reload
     * callbacks.
     */
    private com.opera.max.web.WebUsage.SummaryTracker buildTimeline(
            NetworkState.CarrierType[] carrierTypes) {
        return trafficMonitor.loadUsage(TimeSpan.thisMonth(),
                WebUsage.UsageFilter.forCarriers(carrierTypes), timelineListener);
    }

    /**
     * All conditions must hold. Example: a setting other than Disabled, notifications supported
     * and enabled, but uiReady false while the controller reports a disconnect reason gives false.
     */
    private boolean shouldShowNotification() {
        boolean result = (notificationPriority != AppSettings.NotificationState.Disabled);
        result = result && FeatureFlags.isNotificationSupported()
                && NotificationHelper.getInstance().refreshEnabled()
                && (uiReady || !VpnStateController.getInstance(appContext).hasDisconnectReason());
        return result;
    }

    /**
     * Reflects the last show or hide decision made by updateNotification.
     */
    public boolean isNotificationShown() {
        return notificationShown;
    }

    /**
     * Listeners are registered first so changes during start are seen. createTimer comes before
     * reloadTimelines, because updateBoostState may start the timer. The foreground placeholder
     * comes before the first real update, which then replaces it under id 4.
     */
    public void onServiceStart(Service service) {
        AppSettings.getInstance(appContext).addListener(vpnStateListener);

        VpnStateManager.getInstance(appContext).addStatusListener(vpnStatusListener);

        VpnStateManager.getInstance(appContext).addModeListener(vpnModeListener);

        TetheringManager.getInstance(appContext).addListener(tetheringListener);

        ThirdPartyVpnManager.getInstance().addListener(thirdPartyVpnListener);

        DataRestrictionMonitor.getInstance(appContext).addListener(backgroundDataListener);

        BatteryOptimizationManager.getInstance().addListener(batteryListener);

        LocaleUtils.getInstance().addListener(localeListener);

        RoamingStateMonitor.getInstance(appContext).addListener(roamingListener);

        ConnectivityMonitor.getInstance(appContext).addListener(networkListener);

        AppManager.getInstance(appContext).addListener(appListener);
        AppManager.peekInstance().addStateListener(appStateListener);
        BoostTimerManager.getInstance().getTimer().addListener(
                boostListener);
        WebConnectionManager.ensureInstance(appContext).addListener(webStateListener);
        WebAppBadges.getInstance().addListener(webAppBadgeListener);
        WebWhitelistManager.getOrCreate(appContext).addListener(whitelistListener);
        WebPolicyMonitor.getInstance().addListener(webPolicyListener);
        ScreenStateMonitor.getInstance().addCallback(screenStateCallback);
        CountryManager.getInstance().addListener(countryListener);
        NotificationHelper.getInstance().addCallback(notificationCallback);

        uptimeTimer.createTimer();

        if (shouldRunForeground()) {
            Notification notification = createPlaceholderNotification(appContext);
            service.startForeground(4, notification);
        }

        notificationShown = true;
        startTime = System.currentTimeMillis();

        // onStart true forces the first real post even when no cached value changed.
        reloadTimelines(true);
    }

    /**
     * Releases the trackers and the timer, then removes the listeners. stopForeground(true) also
     * removes the notification, and it runs only when foreground mode was used.
     */
    public void onServiceStop(Service service) {
        releaseTimelines();

        uptimeTimer.release();

        NotificationHelper.getInstance().removeCallback(notificationCallback);

        CountryManager.getInstance().removeListener(countryListener);

        ScreenStateMonitor.getInstance().removeCallback(screenStateCallback);

        WebPolicyMonitor.getInstance().removeListener(webPolicyListener);

        WebWhitelistManager.getOrCreate(appContext).removeListener(
                whitelistListener);

        WebAppBadges.getInstance().removeListener(webAppBadgeListener);

        ConnectivityMonitor.getInstance(appContext).removeListener(networkListener);

        RoamingStateMonitor.getInstance(appContext).removeListener(roamingListener);

        LocaleUtils.getInstance().removeListener(localeListener);

        BatteryOptimizationManager.getInstance().removeListener(batteryListener);

        DataRestrictionMonitor.getInstance(appContext).removeListener(backgroundDataListener);

        ThirdPartyVpnManager.getInstance().removeListener(thirdPartyVpnListener);

        TetheringManager.getInstance(appContext).removeListener(tetheringListener);

        VpnStateManager.getInstance(appContext).removeModeListener(vpnModeListener);

        VpnStateManager.getInstance(appContext).removeStatusListener(vpnStatusListener);

        AppSettings.getInstance(appContext).removeListener(vpnStateListener);
        AppManager.getInstance(appContext).removeListener(appListener);
        AppManager.peekInstance().removeStateListener(appStateListener);
        BoostTimerManager.getInstance().getTimer().removeListener(boostListener);
        WebConnectionManager.ensureInstance(appContext).removeListener(webStateListener);

        if (shouldRunForeground()) {
            service.stopForeground(true);
        }
    }
}
