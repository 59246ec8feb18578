/*
 * Turns the state of the boost timer, the data connection, the VPN and the savings settings into
 * system notifications: data-saved milestones, risky-app reports, a privacy-ending warning, a
 * short animated notification confirming a requested state change, and an ongoing protection
 * status entry. A single lazily created instance registers listeners in start() and removes them
 * in stop(). Each event reruns one or more of checkDataMilestones, checkUsageLevels,
 * updateNotifications and refreshProtectionState. Milestone, level and last-report progress is
 * written to AppSettings so the same thing is not reported again after a restart. Posting waits
 * while the screen is off or locked, and a screen receiver retries when the user returns. The
 * nested NotificationScheduler animates the request notification, and NotificationReceiver handles
 * the taps and action buttons on these notifications.
 */
package com.opera.max.boost;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.AppState;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.ui.BitUtils;
import app.ui.ChartFormatter;
import app.ui.PendingIntents;
import app.ui.StringUtils;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.CardClickWrapper;
import com.opera.max.util.Clock;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.IntentRedirectActivity;
import com.opera.max.util.LooperTask;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.util.TextUtil;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.BoostManager;
import com.opera.max.web.HandlerQueue;
import com.opera.max.web.ModeController;
import com.opera.max.web.NotificationHelper;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.TimeManager;
import com.opera.max.web.TimedTask;
import com.opera.max.web.TrafficFilter;
import com.opera.max.web.TrafficPolicy;
import com.opera.max.web.UidTrafficStore;
import com.opera.max.web.UsageTracker;
import com.opera.max.web.WebConnectionManager;
import com.opera.max.web.WebUsage;

public class NotificationReporter {
    /**
     * Ascending byte thresholds for the data-saved notification. shownDataLevel counts how many of
     * them have been reported, and the skip loop in checkDataMilestones depends on the ascending
     * order.
     */
    private static final long[] sizeThresholds;
    private static final long[] usageLevels;
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static NotificationReporter instance;
    /**
     * Reruns checkDataMilestones later when a check had to wait because the app state was busy.
     */
    private final LooperTask pollTimer;
    /**
     * Same as pollTimer, but for checkUsageLevels.
     */
    private final LooperTask refreshTimer;
    private final PowerManager powerManager;
    private final KeyguardManager keyguardManager;
    private final BaseTimer.TimerListener boostListener;
    private final WebConnectionManager.StateAdapter wifiListener;
    private final BroadcastReceiver screenReceiver;
    private final VpnStateController.StateListener accountListener;
    private final AppSettings.SettingsListenerAdapter savingsListener;
    private final NotificationHelper.Callback notificationListener;
    /**
     * Animates notification 25 from the type and active flag held in notificationState, which this
     * class shares with it.
     */
    private final NotificationScheduler notificationScheduler;
    /**
     * Holds the pending state-change request: updateNotifications writes it and the scheduler
     * reads it.
     */
    private final NotificationState notificationState;
    private final WebUsage.Notifier buildListener;
    private final TimeManager.TimeChangeListener timeListener;
    private final UsageTracker.UsageListener usageListener;
    private final AppSettings settings;
    /**
     * Together with lastTitle, caches the last posted status content. Null means nothing is
     * cached, so the next updateProtectionStatus posts again.
     */
    private String lastText;
    private String lastTitle;
    /**
     * Released and set to null by clearProtectionState.
     */
    private WebUsage.TrackerBase pendingRequest;
    /**
     * Built lazily, then reused until cancelAll cancels it and sets it to null, so the next use
     * builds a new one.
     */
    private PendingIntent savingsPendingIntent;
    private PendingIntent turnOffPendingIntent;
    /**
     * Number of sizeThresholds entries already reported, normally 0 to sizeThresholds.length. It
     * is stored in wastedDataReported.
     */
    private int shownDataLevel;
    /**
     * Wall-clock milliseconds of the last risky-apps notification, or 0 for never. It is stored in
     * riskyAppsReported.
     */
    private long lastReportTime;
    /**
     * Number of apps with unprotected high-risk requests, as found by updateUsageCount.
     */
    private int activeUsageCount;
    /**
     * Last timer level from getLevel (0 to 3) that checkUsageLevels acted on. It is stored in
     * stealthNotifReported, and comparing it with the current level detects rises and drops.
     */
    private int shownLevel;
    /**
     * Allows the privacy-ending notification. It is set again on each check at a nonzero level and
     * cleared after a risky-apps report.
     */
    private boolean firstReport;
    /**
     * Timeline mode the counters were built for. When the mode changes, checkUsageLevels closes
     * the counters so they are rebuilt with the new carriers.
     */
    private DataMode currentTimeline;
    /**
     * Both counters exist only while the timer level is 0, because checkUsageLevels creates them
     * at level 0 and closes them at any other level.
     */
    private UidTrafficStore usageCounter;
    private UidTrafficStore protectionCounter;
    private int protectedCount;
    /**
     * Last seen states. updateNotifications compares fresh values with these to detect which state
     * changed.
     */
    private boolean mobileSavingsOn;
    private boolean savingsOn;
    private boolean accountOn;
    /**
     * Keeps start and stop idempotent, so listeners are never registered twice or removed twice.
     */
    private boolean listening;

    {
        pollTimer = new LooperTask() {
            @Override
            protected void runTask() {
                // While the app is busy the check is retried every 5000 ms instead of being
                // dropped.
                if (AppState.getState().isBusy()) {
                    pollTimer.schedule(5000L);
                } else {
                    checkDataMilestones();
                }
            }
        };
        // Any change of the boost timer rechecks usage levels and pending request notifications.
        boostListener = this::onBoostStateChanged;
        wifiListener = new WebConnectionManager.StateAdapter() {
            // Changes to the active connection only affect pending request notifications. Toggling
            // mobile or Wi-Fi also rechecks usage levels.
            @Override
            public void onActiveChanged(boolean active) {
                updateNotifications();
            }

            @Override
            public void onMobileChanged(boolean enabled) {
                checkUsageLevels();
                updateNotifications();
            }

            @Override
            public void onWifiChanged(boolean enabled) {
                checkUsageLevels();
                updateNotifications();
            }
        };
        refreshTimer = new LooperTask() {
            @Override
            protected void runTask() {
                if (AppState.getState().isBusy()) {
                    refreshTimer.schedule(5000L);
                } else {
                    checkUsageLevels();
                }
            }
        };
        // Registered in start() for SCREEN_ON and USER_PRESENT. canNotify blocks posting while the
        // screen is off or locked, so posts held back then are made here once the user is back.
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkDataMilestones();
                checkUsageLevels();
            }
        };
        // VPN state changes go to onScreenChanged, which refreshes request notifications and the
        // protection status.
        accountListener = this::onScreenChanged;
        savingsListener = new AppSettings.SettingsListenerAdapter() {
            @Override
            public void onSettingChanged(AppSettings.SettingKey key, boolean enabled) {
                // Either savings key can change the combined savings state that
                // updateNotifications watches. Only MOBILE_SAVINGS decides whether the protection
                // status is shown.
                if (key == AppSettings.SettingKey.MOBILE_SAVINGS || key == AppSettings.SettingKey.WIFI_SAVINGS) {
                    updateNotifications();
                }
                if (key == AppSettings.SettingKey.MOBILE_SAVINGS) {
                    refreshProtectionState();
                }
            }

            @Override
            public void onStringChanged(String name) {
                // A change to the udsBgBlocking string setting also refreshes the protection
                // status.
                if (NotificationReporter.this.settings.udsBgBlocking.keyEquals(name)) {
                    NotificationReporter.this.refreshProtectionState();
                }
            }
        };
        // The NotificationHelper callback reruns all three checks, for example after notifications
        // are switched back on.
        notificationListener = this::refreshAll;
        notificationState = new NotificationState();
        // The scheduler gets the same NotificationState instance, so requests recorded here are
        // visible to it.
        notificationScheduler = new NotificationScheduler(notificationState);
        buildListener = new WebUsage.Notifier() {
            @Override
            public void fire(WebUsage.TrackerBase tracker) {
                refreshProtectionState();
            }
        };
        timeListener = this::resetState;
        // Registered with UsageTracker in start(). It rechecks data milestones only when the
        // callback flag is true.
        usageListener = this::refreshIfChanged;
    }

    static {
        // Values must stay ascending. For example, bytes of 30000000 pass the first two entries
        // but not the third.
        sizeThresholds = new long[]{5242880L, 26214400L, 104857600L};
        usageLevels = new long[]{256000L, 1048576L, 3145728L};
    }

    /**
     * Restores the reported levels and the last report time from settings. It seeds the last seen
     * states with current values, so the first updateNotifications sees no false change.
     */
    private NotificationReporter() {
        boolean savings = true;
        Context context = BoostApplication.getAppContext();
        this.powerManager = (PowerManager) context.getSystemService("power");
        this.keyguardManager = (KeyguardManager) context.getSystemService("keyguard");
        this.settings = SettingsFacade.getSettings();
        this.shownLevel = ((int) this.settings.stealthNotifReported.getValue());
        this.shownDataLevel = ((int) this.settings.wastedDataReported.getValue());
        this.lastReportTime = this.settings.riskyAppsReported.getValue();
        this.firstReport = true;
        this.currentTimeline = UiUtils.getTimelineMode();
        // A stored report time later than now is treated as never reported, so the 48-hour wait
        // cannot be stretched.
        if (this.lastReportTime > System.currentTimeMillis()) {
            this.lastReportTime = 0;
        }
        // savingsOn is true when mobile or Wi-Fi savings is shown, and false only when both are
        // off.
        this.mobileSavingsOn = this.shouldShowMobileSavings(context);
        boolean wifiSavings = this.shouldShowWifiSavings(context);
        if (!wifiSavings) {
            if (!this.mobileSavingsOn) {
                savings = false;
            }
        }
        this.savingsOn = savings;
        this.accountOn = this.isProtectionEnabled(context);
    }

    /**
     * Content and action intent for the status notification. It opens the activity built by
     * getActionIntent11.
     */
    private PendingIntent getSavingsIntent() {
        if (this.savingsPendingIntent == null) {
            Context context = BoostApplication.getAppContext();
            this.savingsPendingIntent = PendingIntents.getActivity(context, 0, BoostNotificationManager.getActionIntent11(context), BitUtils.updateFlags);
        }
        return this.savingsPendingIntent;
    }

    /**
     * Action intent for the status notification's turn-off button. It goes to NotificationReceiver
     * with the uds_turn_off action.
     */
    private PendingIntent getTurnOffIntent() {
        if (this.turnOffPendingIntent == null) {
            this.turnOffPendingIntent = IntentRedirectActivity.createPendingIntent(BoostApplication.getAppContext(), NotificationReceiver.class, "com.opera.max.uds_turn_off");
        }
        return this.turnOffPendingIntent;
    }

    /**
     * Posts a single-action notification on the generic channel. It does nothing while
     * NotificationHelper reports notifications disabled, or when no NotificationManager is
     * available.
     */
    private static void postBoostNotification(Context context, int notifyId, int colorResource, int iconResource, String title, String text, PendingIntent intent, CharSequence ticker, String actionTitle, PendingIntent actionIntent) {
        if (NotificationHelper.getInstance().refreshEnabled()) {
            String channel = BoostNotificationManager.ensureChannel(BoostNotificationManager.ChannelType.GenericChannel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                    .setSmallIcon(iconResource)
                    .setShowWhen(false)
                    .setColor(ContextCompat.getColor(context, colorResource))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(intent)
                    .setTicker(ticker)
                    .setCategory("status")
                    .setVisibility(1);
            // Id 25 gets a short vibration pattern and priority 1. Every other id stays at the
            // default priority 0.
            if (notifyId == 25) {
                builder = builder.setVibrate(new long[] { 200L, 0L }).setPriority(1);
            } else {
                builder = builder.setPriority(0);
            }
            builder = builder.addAction(0, actionTitle, actionIntent);
            NotificationManager manager = (NotificationManager) context.getSystemService("notification");
            if (manager != null) {
                manager.notify(notifyId, builder.build());
            }
        }
    }

    /**
     * Posts a notification from NotificationContent on the API-request channel. An icon of 0 falls
     * back to iconDefault, a color of 0 leaves the color unset, and the delete intent is added
     * only when it is not null.
     */
    private static void postRequestNotification(Context context, int notifyId, boolean progress, int value, int max, NotificationContent content, PendingIntent intent, CharSequence ticker, PendingIntent deleteIntent) {
        if (NotificationHelper.getInstance().refreshEnabled()) {
            String channel = BoostNotificationManager.ensureChannel(BoostNotificationManager.ChannelType.RequestedFromAPI);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                    .setSmallIcon(content.icon == 0 ? ResourceIds2.iconDefault : content.icon)
                    .setContentTitle(content.title)
                    .setContentText(content.text)
                    .setAutoCancel(true)
                    .setContentIntent(intent)
                    .setTicker(ticker)
                    .setCategory("status")
                    .setVisibility(1)
                    .setShowWhen(false);
            if (content.color != 0) {
                builder = builder.setColor(context.getResources().getColor(content.color));
            }
            // Passing false for indeterminate draws a determinate bar. For example, max 10 and
            // value 4 fills four tenths of the bar.
            if (progress) {
                builder = builder.setProgress(max, value, false);
            }
            if (notifyId == 25) {
                builder = builder.setVibrate(new long[] { 200L, 0L }).setPriority(1);
            } else {
                builder = builder.setPriority(0);
            }
            if (deleteIntent != null) {
                builder.setDeleteIntent(deleteIntent);
            }
            NotificationManager manager = (NotificationManager) context.getSystemService("notification");
            if (manager != null) {
                manager.notify(notifyId, builder.build());
            }
        }
    }

    /**
     * Used only by NotificationScheduler. It always posts as id 25, with no ticker, and with the
     * scheduler's cancel intent as the delete intent.
     */
    private static void postStateNotification(int type, boolean enabled, boolean progress, int value, int max, PendingIntent intent, PendingIntent deleteIntent) {
        Context context = BoostApplication.getAppContext();
        NotificationContent content = buildNotificationContent(context, type, enabled, progress);
        postRequestNotification(context, 25, progress, value, max, content, intent, null, deleteIntent);
    }

    /**
     * When multiple is true, count is the number of risky apps and the risky-apps message is used.
     * Otherwise count is the number of protected entries and the domain-leaked message is used.
     * The same intent opens both the content and the Protect action.
     */
    private static void postRiskyAppsNotification(boolean multiple, int count) {
        Context context = BoostApplication.getAppContext();
        PendingIntent intent = BoostNotificationManager.getActionPendingIntent19(context);
        String title = context.getResources().getQuantityString(ResourceMapper.getRiskyAppsStringId(CardClickWrapper.v2_n_risky_apps), count, Integer.valueOf(count));
        String message;
        if (multiple) {
            message = context.getResources().getQuantityString(ResourceMapper.getRiskyAppsStringId(CardClickWrapper.v2_risky_apps_notif_msg), count);
        } else {
            message = context.getResources().getQuantityString(ResourceMapper.getRiskyAppsStringId(CardClickWrapper.v2_domain_leaked_notif_msg), count);
        }
        String ticker = context.getResources().getQuantityString(ResourceMapper.getRiskyAppsStringId(CardClickWrapper.v2_n_risky_apps), count, Integer.valueOf(count));
        String actionTitle = context.getString(ResourceMapper.getSettingsStringId(PromoStringKey.v2_protect));
        // Posted as id 24. checkUsageLevels limits it to once every 48 hours.
        postBoostNotification(context, 24, ColorRes.accent, ResourceIds2.iconPrivacyWarning, title, message, intent, ticker, actionTitle, intent);
    }

    /**
     * Level 0 uses the accent color with the disabled header. Any other level uses the warning
     * color with the privacy-ending title. When the UDS feature flag is on, its icon replaces the
     * icon in both cases. The notification goes through NotificationHelper's overlay as id 22.
     */
    private static void postPrivacyEndingNotification(int level) {
        int color;
        int icon;
        int titleRes;
        Context context = BoostApplication.getAppContext();
        PendingIntent intent = BoostNotificationManager.getActionPendingIntent19(context);
        if (level == 0) {
            color = ColorRes.accent;
            icon = ResourceIds2.iconPrivacyDisabled;
            if (FeatureFlags.getInstance().isUdsEnabled()) {
                icon = ResourceIds2.iconPrivacyUds;
            }
            titleRes = ResourceMapper.getSettingsStringId(PromoStringKey.SS_PRIVACY_PROTECTION_DISABLED_HEADER);
        } else {
            color = ColorRes.warning;
            icon = ResourceIds2.iconPrivacyWarning;
            if (FeatureFlags.getInstance().isUdsEnabled()) {
                icon = ResourceIds2.iconPrivacyUds;
            }
            titleRes = ResourceMapper.getSettingsStringId(PromoStringKey.v2_privacy_ending_notif_title);
        }
        int textRes = ResourceMapper.getSettingsStringId(PromoStringKey.SS_ADD_MORE_TIME_TO_STAY_PROTECTED);
        String title = context.getResources().getString(titleRes);
        String text = context.getString(textRes);
        NotificationHelper.getInstance().showOverlayAlternative(null, 22, color, icon, null, title, text, intent, context.getString(ResourceMapper.getSettingsStringId(PromoStringKey.v2_add_time)), null, null, true, text);
    }

    /**
     * While notifications are disabled, only the cache is cleared, so the status is posted again
     * once they are enabled. Otherwise the status is posted only when the cached title or text
     * differs from the empty marker, so repeated calls post once until clearProtectionState resets
     * the cache.
     */
    private void updateProtectionStatus() {
        String secondOperand;
        String firstOperand;
        if (!NotificationHelper.getInstance().refreshEnabled()) {
            this.lastTitle = null;
            this.lastText = null;
        } else {
            Context context = BoostApplication.getAppContext();
            if (!StringUtils.equals("", this.lastTitle) || !StringUtils.equals("", this.lastText)) {
                this.lastTitle = "";
                this.lastText = "";
                firstOperand = "";
                secondOperand = "";
                postProtectionStatus(context, firstOperand, secondOperand, getSavingsIntent(), getTurnOffIntent(), false);
            }
        }
    }

    /**
     * Posts the protection status as id 26 in its own group, with Open and Turn-off actions. Title
     * and text come from fixed string resources. Passing ongoing as false, as
     * updateProtectionStatus does, makes the entry ongoing and not auto-cancelled.
     */
    private static void postProtectionStatus(Context context, String title, String text, PendingIntent intent, PendingIntent stopIntent, boolean ongoing) {
        if (NotificationHelper.getInstance().refreshEnabled()) {
            String channel = BoostNotificationManager.ensureChannel(BoostNotificationManager.ChannelType.GenericChannel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel).setSmallIcon(ResourceIds2.iconSavings)
                    .setContentTitle(context.getString(ResourceIds.udsStatusTitle))
                    .setContentText(context.getString(ResourceIds.udsStatusText))
                    .setColor(ContextCompat.getColor(context, ColorRes.iconTint))
                    .setAutoCancel(ongoing)
                    .setOngoing(!ongoing)
                    .setGroup("uds.status.group")
                    .setTicker(null)
                    .setCategory("status")
                    .setVisibility(1)
                    .setShowWhen(false)
                    .setPriority(0)
                    .setContentIntent(intent)
                    .addAction(0, context.getString(ResourceIds.udsStatusOpenAction), intent)
                    .addAction(0, context.getString(ResourceIds.udsStatusTurnOffAction), stopIntent);
            NotificationManager manager = (NotificationManager) context.getSystemService("notification");
            if (manager != null) {
                manager.notify(26, builder.build());
            }
        }
    }

    /**
     * The content intent comes from getActionPendingIntent12 when the web flag is ready or traffic
     * is restricted, and from getActionPendingIntent11 otherwise. The title embeds the saved bytes
     * formatted by ChartFormatter. It is posted as id 23.
     */
    private static void postDataSavedNotification(long bytes) {
        Context context = BoostApplication.getAppContext();
        PendingIntent intent = FeatureFlags.isWebReady() || TrafficPolicy.isRestricted() ?
                BoostNotificationManager.getActionPendingIntent12(context) : BoostNotificationManager.getActionPendingIntent11(context);
        SpannableStringBuilder label = new SpannableStringBuilder();
        ChartFormatter.appendLabel(label, ChartFormatter.formatBytes(bytes), null);
        String title = context.getResources().getString(ResourceIds.dataSavedTitle, new Object[] { label });
        String text = context.getString(ResourceIds.dataSavedText);
        String ticker = context.getString(ResourceIds.dataSavedTicker);
        String actionTitle = context.getString(ResourceIds.dataSavedAction);
        postBoostNotification(context, 23, ColorRes.accent, ResourceIds2.iconData, title, text, intent, ticker, actionTitle, intent);
    }

    /**
     * Maps the timer to a level: disabled gives 3, OFF gives 0, LOW gives 1, and any other level
     * gives 2. checkUsageLevels compares these numbers with shownLevel.
     */
    private int getLevel(BaseTimer timer) {
        int level;
        if (!timer.isEnabled()) {
            level = 3;
        } else if (timer.getLevel() == BaseTimer.TimerLevel.OFF) {
            level = 0;
        } else if (timer.getLevel() == BaseTimer.TimerLevel.LOW) {
            level = 1;
        } else {
            level = 2;
        }
        return level;
    }

    /**
     * Recounts only when the counter exists and is scheduled. Otherwise the previous count is
     * kept, which is 0 whenever checkUsageLevels ran at a nonzero level.
     */
    private void updateUsageCount() {
        if (this.usageCounter != null && this.usageCounter.isScheduled()) {
            int count = 0;
            SparseArray<UidTrafficStore.UidStats> stats = this.usageCounter.getUidStats(false);
            int index = 0;
            while (index < stats.size()) {
                UidTrafficStore.UidStats stat = stats.valueAt(index);
                // An app counts as active once it has unprotected high-risk requests.
                if (stat.unprotectedCounters.high > 0L) count++;
                index++;
            }
            activeUsageCount = count;
        }
    }

    /**
     * Same recount rule as updateUsageCount, but over protectionCounter. The result goes into
     * protectedCount.
     */
    private void updateProtectedCount() {
        if (this.protectionCounter != null && this.protectionCounter.isScheduled()) {
            int count = 0;
            SparseArray<UidTrafficStore.UidStats> stats = this.protectionCounter.getUidStats(false);
            int index = 0;
            while (index < stats.size()) {
                // An entry counts once its unprotected domain counter has traffic.
                if (stats.valueAt(index).unprotectedCounters.hasTraffic()) count++;
                index++;
            }
            protectedCount = count;
        }
    }

    private void updateCounts() {
        this.updateUsageCount();
        this.updateProtectedCount();
    }

    /**
     * All four must hold before any milestone, risky-apps or privacy notification is posted:
     * screen on, device unlocked, no upgrade first-run screen pending, and notifications enabled.
     */
    private boolean canNotify() {
        return this.powerManager.isScreenOn() &&
                UiUtils.isDeviceUnlocked(this.keyguardManager) &&
                !this.settings.showUpgradeFre.getValue() &&
                NotificationHelper.getInstance().refreshEnabled();
    }

    private static void cancelNotification(Context context, int notifyId) {
        NotificationManager manager = (NotificationManager) context.getSystemService("notification");
        if (manager != null) {
            manager.cancel(notifyId);
        }
    }

    /**
     * Removes the status notification and cancels both of its cached pending intents, so the next
     * post builds new ones.
     */
    private void cancelAll() {
        cancelNotification(BoostApplication.getAppContext(), 26);
        if (this.savingsPendingIntent != null) {
            this.savingsPendingIntent.cancel();
            this.savingsPendingIntent = null;
        }
        if (this.turnOffPendingIntent != null) {
            this.turnOffPendingIntent.cancel();
            this.turnOffPendingIntent = null;
        }
    }

    /**
     * Recomputes the mobile, combined savings and connection states, then stores them as the last
     * seen states. A pending request is shown only when its type matches the state that just
     * changed. When the new state differs from the requested value, the request is dropped. For
     * example, setMobileSavingsEnabled(true) records type 1 with value true. When MOBILE_SAVINGS
     * later turns on, mobileSavingsChanged is true, the values match, and the scheduler starts
     * with active set to true.
     */
    private void updateNotifications() {
        boolean notificationShown = true;
        boolean busy = AppState.getState().isBusy();
        Context context = BoostApplication.getAppContext();
        boolean mobileSavings = this.shouldShowMobileSavings(context);
        boolean wifiSavings = this.shouldShowWifiSavings(context);
        boolean savings = wifiSavings || mobileSavings ? true : false;
        boolean protection = this.isProtectionEnabled(context);
        boolean mobileSavingsChanged;
        if (mobileSavings != this.mobileSavingsOn) {
            mobileSavingsChanged = true;
        } else {
            mobileSavingsChanged = false;
        }
        boolean savingsChanged;
        if (savings != this.savingsOn) {
            savingsChanged = true;
        } else {
            savingsChanged = false;
        }
        boolean accountChanged;
        if (protection != this.accountOn) {
            accountChanged = true;
        } else {
            accountChanged = false;
        }
        this.mobileSavingsOn = mobileSavings;
        this.accountOn = protection;
        this.savingsOn = savings;
        // A pending request is only shown once the matching state really reached the requested value
        boolean active;
        // The branches are tried in order, and only the first one whose state changed and whose
        // type matches the request is used.
        if (mobileSavingsChanged && notificationState.isChangedFor(1)) {
            boolean requested = notificationState.getValue();
            active = mobileSavingsOn;
            if (requested != active) {
                notificationState.clearChanged();
                active = false;
                notificationShown = false;
            }
        } else if (accountChanged && notificationState.isChangedFor(2)) {
            boolean requested = notificationState.getValue();
            active = accountOn;
            if (requested != active) {
                notificationState.clearChanged();
                active = false;
                notificationShown = false;
            }
        } else if (savingsChanged && notificationState.isChangedFor(3)) {
            boolean requested = notificationState.getValue();
            active = savingsOn;
            if (requested != active) {
                notificationState.clearChanged();
                active = false;
                notificationShown = false;
            }
        } else {
            active = false;
            notificationShown = false;
        }
        // When notifications are disabled, a request that matched is consumed without being shown.
        if (notificationShown && !NotificationHelper.getInstance().refreshEnabled()) {
            notificationShown = false;
            notificationState.clearChanged();
        }
        if (notificationShown) {
            if (busy) {
                // While busy the request is dropped: dismiss clears the changed flag and removes
                // any notification already shown. It is not retried.
                notificationScheduler.dismiss();
                return;
            }
            // active must be set before start(), because start() copies it to decide whether the
            // progress bar counts up or down.
            notificationState.setActive(active);
            notificationState.clearChanged();
            notificationScheduler.start();
        }
    }

    /**
     * Cancels any pending retry first, so a retry never runs alongside this call. When the saved
     * bytes drop below the last reported threshold, progress is reset and notification 23 is
     * removed. The reset happens even when posting is not allowed.
     */
    private void checkDataMilestones() {
        boolean hasSnapshot;
        int level;
        pollTimer.cancel();
        long[] thresholds = sizeThresholds;
        WebUsage.TotalsTracker.Snapshot snapshot = UsageTracker.getInstance().getSnapshot();
        hasSnapshot = snapshot != null;
        long bytes = snapshot != null ? snapshot.getBytes(false) : 0;
        // Example: shownDataLevel 2 and 10000000 bytes. Since 10000000 is below thresholds[1] =
        // 26214400, the level drops to 0. A stored level larger than the array is reset in the
        // same way.
        if (this.shownDataLevel > 0 && (this.shownDataLevel > thresholds.length || hasSnapshot && bytes < thresholds[this.shownDataLevel - 1])) {
            this.shownDataLevel = 0;
            this.settings.wastedDataReported.setValue(0);
            cancelNotification(BoostApplication.getAppContext(), 23);
        }
        if (!this.canNotify()) {
            return;
        }
        boolean busy = AppState.getState().isBusy();
        // Posts once for the next unreported threshold. For example, from level 0 with 30000000
        // bytes: the post is made and the level becomes 1, the loop raises it to 2 at 26214400,
        // and it stops at 104857600. The value 2 is then stored.
        if (hasSnapshot && this.shownDataLevel < thresholds.length && bytes >= thresholds[this.shownDataLevel]) {
            if (busy) {
                pollTimer.schedule(5000L);
                return;
            }
            postDataSavedNotification(bytes);
            ++this.shownDataLevel;
            // Skip every further threshold already passed so each one is reported only once
            for (level = this.shownDataLevel; level < thresholds.length && bytes >= thresholds[level]; ++level) {
                this.shownDataLevel = level + 1;
            }
            // level equals shownDataLevel when the loop ends, including when the loop body never
            // runs.
            this.settings.wastedDataReported.setValue(level);
        }
    }

    /**
     * Does nothing while privacy is disabled. Otherwise it keeps the traffic counters in step with
     * the timer level, records a rise in level, posts the risky-apps report when it is due, and
     * handles a drop in level. Only a rise is recorded when posting is not allowed: the drop is
     * handled once the screen is on and unlocked.
     */
    private void checkUsageLevels() {
        if (BoostManager.isPrivacyDisabled()) {
            return;
        }
        boolean busy;
        long currentTime;
        int curLevel = this.getLevel(BoostTimerManager.getInstance().getTimer());
        DataMode mode = UiUtils.getTimelineMode();
        if (mode != this.currentTimeline) {
            this.closeCounters();
            this.currentTimeline = mode;
        }
        // At level 0, any missing counter is rebuilt. At any other level, existing counters are
        // closed. When both counters are null at a nonzero level, nothing changes.
        if (this.usageCounter == null && this.protectionCounter == null || curLevel == 0) {
            if ((this.usageCounter == null || this.protectionCounter == null) && curLevel == 0) {
                this.createCounters();
            }
        } else {
            this.closeCounters();
        }
        this.refreshTimer.cancel();
        // A rise stores 3 when the timer is disabled and 2 otherwise. For example, a rise from 0
        // to 1 stores 2, so the drop check further down then sees 1 as below 2.
        if (this.shownLevel < curLevel) {
            int reportedLevel = (curLevel == 3) ? 3 : 2;
            this.shownLevel = reportedLevel;
            this.settings.stealthNotifReported.setValue(reportedLevel);
            cancelNotification(BoostApplication.getAppContext(), 22);
        }
        // At a nonzero level there are no counters, so both counts stay 0 and a risky-apps report
        // cannot be triggered.
        if (curLevel != 0) {
            this.activeUsageCount = 0;
            this.protectedCount = 0;
            this.firstReport = true;
        }
        if (!this.canNotify()) {
            return;
        }
        busy = AppState.getState().isBusy();
        currentTime = System.currentTimeMillis();
        this.updateCounts();
        if (this.lastReportTime > currentTime) {
            this.lastReportTime = 0L;
        }

        // The wait is 172800000 ms, which is 48 hours. Example: with 3 active apps, the app-count
        // message is posted with 3. With 1 active app and 1200 protected entries, the domain
        // message is posted with 1200.
        if ((lastReportTime == 0L || this.lastReportTime + 172800000L < currentTime) && (
                this.activeUsageCount >= 2 || this.protectedCount >= 1000)) {
            if (busy) {
                this.refreshTimer.schedule(5000L);
            } else {
                // Removes the overlay notification 22 while the stored level is below 2, before
                // posting the risky-apps report.
                if (this.shownLevel < 2) {
                    cancelNotification(BoostApplication.getAppContext(), 22);
                }
                postRiskyAppsNotification(this.activeUsageCount >= 2, (this.activeUsageCount >= 2) ? this.activeUsageCount : protectedCount);
                this.lastReportTime = currentTime;
                this.firstReport = false;
                this.settings.riskyAppsReported.setValue(currentTime);
            }
        }
        if (curLevel < this.shownLevel) {
            // The privacy-ending warning is shown at most once per stretch of nonzero levels,
            // because firstReport is re-armed only when the level is nonzero and is cleared by a
            // risky-apps report. It also needs the timer to have been enabled (shownLevel below
            // 3), some connection enabled and no VPN disconnect reason.
            if (this.firstReport && curLevel < 2 && this.shownLevel < 3 && WebConnectionManager.ensureInstance(BoostApplication.getAppContext()).isAnyEnabled() && !VpnStateController.getInstance(BoostApplication.getAppContext()).hasDisconnectReason()) {
                postPrivacyEndingNotification(curLevel);
            }
            // The lower level is stored whether or not the warning was posted. For example, a drop
            // from 2 to 0 may post the level-0 notification, and then stores 0.
            this.shownLevel = curLevel;
            this.settings.stealthNotifReported.setValue(curLevel);
        }
    }

    /**
     * Acts only when the edition flag is enabled. While mobile savings is shown the status is
     * posted. Otherwise the cached state is cleared and the status notification and its intents
     * are removed.
     */
    private void refreshProtectionState() {
        if (FeatureFlags.getEdition().isEnabled()) {
            Context context = BoostApplication.getAppContext();
            if (this.shouldShowMobileSavings(context)) {
                this.updateProtectionStatus();
                return;
            }
            this.clearProtectionState();
            this.cancelAll();
        }
    }

    /**
     * Stops both counters and sets them to null, so checkUsageLevels builds new ones on its next
     * call at level 0.
     */
    private void closeCounters() {
        if (this.usageCounter != null) {
            this.usageCounter.stop();
            this.usageCounter = null;
        }
        if (this.protectionCounter != null) {
            this.protectionCounter.stop();
            this.protectionCounter = null;
        }
    }

    private void onBoostStateChanged(BaseTimer timer) {
        this.checkUsageLevels();
        this.updateNotifications();
    }

    private void onScreenChanged() {
        this.updateNotifications();
        this.refreshProtectionState();
    }

    /**
     * Releases any pending request and clears the cache, so the next updateProtectionStatus posts
     * again.
     */
    private void clearProtectionState() {
        if (this.pendingRequest != null) {
            this.pendingRequest.release();
            this.pendingRequest = null;
        }
        this.lastTitle = null;
        this.lastText = null;
    }

    private void refreshIfChanged(boolean hasProtection) {
        if (hasProtection) {
            this.checkDataMilestones();
        }
    }

    /**
     * Runs the data, level and status checks in that order.
     */
    private void refreshAll() {
        this.checkDataMilestones();
        this.checkUsageLevels();
        this.refreshProtectionState();
    }

    /**
     * Clearing first forces refreshProtectionState to post the status again instead of skipping it
     * as unchanged.
     */
    private void resetState() {
        this.clearProtectionState();
        this.refreshProtectionState();
    }

    /**
     * The span starts when the current timer started, computed as now minus the timer's elapsed
     * time. Its length is Long.MAX_VALUE minus the start, so the end equals Long.MAX_VALUE without
     * overflow. For example, a start of 1000 gives a length of Long.MAX_VALUE - 1000. When either
     * counter expires, checkUsageLevels runs again.
     */
    private void createCounters() {
        this.closeCounters();
        long startTime = System.currentTimeMillis() - BoostTimerManager.getInstance().getTimer().getElapsed();
        Context context = BoostApplication.getAppContext();
        DataMode mode = UiUtils.getTimelineMode();
        TimeSpan timeSpan = new TimeSpan(startTime, Long.MAX_VALUE - startTime);
        this.usageCounter = WebConnectionManager.ensureInstance(context).requestBool(timeSpan, TrafficFilter.forFilterG(mode.getCarriers()), new HandlerQueue() {
            @Override
            public void onExpired(TimedTask task) {
                checkUsageLevels();
            }
        });
        // Each counter is activated and counted at once, so the counts are valid before the next
        // level check.
        this.usageCounter.setActive(true);
        this.updateUsageCount();
        this.protectionCounter = WebConnectionManager.ensureInstance(context).requestBool(timeSpan, TrafficFilter.forFilterG(mode.getCarriers()), new HandlerQueue() {
            @Override
            public void onExpired(TimedTask task) {
                checkUsageLevels();
            }
        });
        this.protectionCounter.setActive(true);
        this.updateProtectedCount();
    }

    /**
     * Type 2 is privacy, type 3 is all savings, and any other type, including 1, is mobile
     * savings. The progress phase has only a title, while the final phase also has text. A string
     * id of 0 becomes null. The color is always the warning color.
     */
    private static NotificationContent buildNotificationContent(Context context, int type, boolean enabled, boolean progress) {
        FeatureFlags.NotificationKind textKind = null;
        FeatureFlags.NotificationKind titleKind;
        int iconResource;
        switch (type) {
            case 2:
                if (progress) {
                    titleKind = enabled ? FeatureFlags.NotificationKind.PrivacyProgressOn : FeatureFlags.NotificationKind.PrivacyProgressOff;
                } else {
                    titleKind = enabled ? FeatureFlags.NotificationKind.PrivacyTurnedOn : FeatureFlags.NotificationKind.PrivacyTurnedOff;
                    textKind = enabled ? FeatureFlags.NotificationKind.PrivacyTurnedOnText : FeatureFlags.NotificationKind.PrivacyTurnedOffText;
                }
                iconResource = FeatureFlags.getEdition().isCompact() ? ResourceIds2.iconPrivacyUds : ResourceIds2.iconPrivacyWarning;
                break;
            case 3:
                if (progress) {
                    titleKind = enabled ? FeatureFlags.NotificationKind.SavingsProgressOn : FeatureFlags.NotificationKind.SavingsProgressOff;
                } else {
                    titleKind = enabled ? FeatureFlags.NotificationKind.SavingsTurnedOn : FeatureFlags.NotificationKind.SavingsTurnedOff;
                    textKind = enabled ? FeatureFlags.NotificationKind.SavingsTurnedOnText : FeatureFlags.NotificationKind.SavingsTurnedOffText;
                }
                iconResource = ResourceIds2.iconSavings;
                break;
            default:
                if (progress) {
                    titleKind = enabled ? FeatureFlags.NotificationKind.MobileSavingsProgressOn : FeatureFlags.NotificationKind.MobileSavingsProgressOff;
                } else {
                    titleKind = enabled ? FeatureFlags.NotificationKind.MobileSavingsTurnedOn : FeatureFlags.NotificationKind.MobileSavingsTurnedOff;
                    textKind = enabled ? FeatureFlags.NotificationKind.MobileSavingsTurnedOnText : FeatureFlags.NotificationKind.MobileSavingsTurnedOffText;
                }
                iconResource = ResourceIds2.iconSavings;
                break;
        }
        FeatureFlags flags = FeatureFlags.getInstance();
        int titleRes = flags.getNotificationStringId(titleKind);
        String title = titleRes == 0 ? null : context.getString(titleRes);
        Integer textRes;
        if (textKind == null) {
            textRes = null;
        } else {
            textRes = flags.getNotificationStringId(textKind);
        }
        String text = textRes != null && textRes.intValue() != 0 ? context.getString(textRes.intValue()) : null;
        return new NotificationContent(title, text, iconResource, ColorRes.warning);
    }

    public void setAllSavingsEnabled(boolean enabled) {
        // Returns without recording anything when the notification for this direction is disabled.
        // Turning on checks the activation flag, and turning off checks the deactivation flag.
        if ((enabled || BoostManager.isServiceDeactivationNotificationDisabled()) && (!enabled || BoostManager.isServiceActivationNotificationDisabled())) {
            return;
        }
        // Records a type 3 request that replaces any earlier one. updateNotifications shows it
        // only once the combined savings state actually changes to this value.
        this.notificationState.update(3, enabled);
        this.updateNotifications();
    }

    public void setMobileSavingsEnabled(boolean enabled) {
        if ((enabled || BoostManager.isServiceDeactivationNotificationDisabled()) && (!enabled || BoostManager.isServiceActivationNotificationDisabled())) {
            return;
        }
        // Type 1 request, matched against a change of the mobile savings state.
        this.notificationState.update(1, enabled);
        this.updateNotifications();
    }

    public void setPrivacyEnabled(boolean enabled) {
        if ((enabled || BoostManager.isServiceDeactivationNotificationDisabled()) && (!enabled || BoostManager.isServiceActivationNotificationDisabled())) {
            return;
        }
        // Type 2 request, matched against a change of the active connection state.
        this.notificationState.update(2, enabled);
        this.updateNotifications();
    }

    /**
     * Registers every listener once, then runs all checks so the current state is reported without
     * waiting for the first event.
     */
    public void start() {
        if (!listening) {
            this.listening = true;
            Context context = BoostApplication.getAppContext();
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction("android.intent.action.SCREEN_ON");
            screenFilter.addAction("android.intent.action.USER_PRESENT");
            BitUtils.registerReceiver(context, screenReceiver, screenFilter);
            BoostTimerManager.getInstance().getTimer().addListener(boostListener);
            WebConnectionManager.ensureInstance(context).addListener(wifiListener);
            UsageTracker.getInstance().addListener(usageListener);
            VpnStateController.getInstance(context).addListener(accountListener);
            SettingsFacade.getSettings().addListener(savingsListener);
            NotificationHelper.getInstance().addCallback(notificationListener);
            this.checkDataMilestones();
            this.checkUsageLevels();
            this.updateNotifications();
            this.refreshProtectionState();
        }
    }

    /**
     * Marks every data threshold as reported, clears the risky-apps time, sets the level back to
     * 0, and stores all three. Data notifications then stay quiet until the saved bytes fall below
     * the last threshold, which resets the progress to 0.
     */
    public void reset() {
        long[] levels = sizeThresholds;
        shownDataLevel = levels.length;
        lastReportTime = 0L;
        firstReport = true;
        shownLevel = 0;
        settings.wastedDataReported.setValue(levels.length);
        settings.riskyAppsReported.setValue(lastReportTime);
        settings.stealthNotifReported.setValue(shownLevel);
    }

    /**
     * Cancels the retries, stops the counters, removes the status notification and unregisters
     * everything that start() registered. It does not touch the request notification or
     * notifications 22 to 24.
     */
    public void stop() {
        if (this.listening) {
            this.listening = false;
            this.pollTimer.cancel();
            this.refreshTimer.cancel();
            this.closeCounters();
            this.clearProtectionState();
            this.cancelAll();
            Context context = BoostApplication.getAppContext();
            NotificationHelper.getInstance().removeCallback(notificationListener);
            SettingsFacade.getSettings().removeListener(savingsListener);
            VpnStateController.getInstance(context).removeListener(accountListener);
            UsageTracker.getInstance().removeListener(usageListener);
            WebConnectionManager.ensureInstance(BoostApplication.getAppContext()).removeListener(wifiListener);
            BoostTimerManager.getInstance().getTimer().removeListener(boostListener);
            context.unregisterReceiver(screenReceiver);
        }
    }

    /**
     * Called by NotificationReceiver when the request notification is swiped away.
     */
    public void cancelRequestNotification() {
        this.notificationScheduler.dismiss();
    }

    /**
     * Reports whether the current connection is active. updateNotifications matches type 2
     * requests against this value.
     */
    private boolean isProtectionEnabled(Context context) {
        WebConnectionManager mgr = WebConnectionManager.ensureInstance(context);
        return mgr.isCurrentActive();
    }

    private boolean shouldShowMobileSavings(Context context) {
        // Each savings kind counts only while there is no VPN disconnect reason and its setting
        // is on.
        boolean screenOn = VpnStateController.getInstance(context).hasDisconnectReason();
        boolean setting = SettingsFacade.getSettings().getSetting(AppSettings.SettingKey.MOBILE_SAVINGS);
        return !screenOn && setting;
    }

    /**
     * Same rule as shouldShowMobileSavings, using the WIFI_SAVINGS setting.
     */
    private boolean shouldShowWifiSavings(Context context) {
        boolean screenOn = VpnStateController.getInstance(context).hasDisconnectReason();
        boolean hasWifiService = SettingsFacade.getSettings().getSetting(AppSettings.SettingKey.WIFI_SAVINGS);
        return !screenOn && hasWifiService;
    }

    public static NotificationReporter getInstance() {
        if (instance == null) instance = new NotificationReporter();
        return instance;
    }


    /**
     * Shows notification 25 with a progress bar. It reposts it every 181 ms for ten steps, then
     * posts a final version without the bar, and removes it 6000 ms after start. Example: the
     * start post shows progress 0, runs one to ten post 1 to 10, and run eleven resets the count
     * and posts phase 2 after about 1991 ms.
     */
    static class NotificationScheduler {
        private final Handler handler;
        private final NotificationState state;
        private PendingIntent cancelIntent;
        private PendingIntent clickIntent;
        private int repeatCount;
        /**
         * 1 while the progress bar animates, 2 for the final post.
         */
        private int phase;
        /**
         * Copy of the requested state at start. When true the bar counts up from 0 to 10; when
         * false it counts down from 10 to 0.
         */
        private boolean firstShow;
        private final Runnable showRunnable;
        private final Runnable repeatRunnable;

        {
            this.handler = new Handler(Looper.getMainLooper());
            this.firstShow = true;
            // Despite its name, this runnable is the 6000 ms auto-dismiss.
            this.showRunnable = this::dismiss;
            this.repeatRunnable = new Runnable() {
                @Override
                public void run() {
                    ++repeatCount;
                    if (repeatCount <= 10) {
                        postNotification();
                        handler.postDelayed(repeatRunnable, 181L);
                    } else {
                        NotificationScheduler.this.repeatCount = 0;
                        NotificationScheduler.this.phase = 2;
                        postNotification();
                    }
                }
            };
        }

        NotificationScheduler(NotificationState state) {
            this.state = state;
        }

        static void dismissFrom(NotificationScheduler scheduler) {
            scheduler.dismiss();
        }

        private void removeCallbacks() {
            this.handler.removeCallbacks(this.showRunnable);
            this.handler.removeCallbacks(this.repeatRunnable);
        }

        private void cancelIntents() {
            if (this.cancelIntent != null) {
                this.cancelIntent.cancel();
                this.cancelIntent = null;
            }
            if (this.clickIntent != null) {
                this.clickIntent.cancel();
                this.clickIntent = null;
            }
        }

        /**
         * Removes the pending runnables, drops any pending request, removes notification 25 and
         * cancels both intents. The next show then builds intents for its own type and state.
         */
        private void dismiss() {
            this.removeCallbacks();
            this.state.clearChanged();
            cancelNotification(BoostApplication.getAppContext(), 25);
            this.cancelIntents();
        }

        private PendingIntent getCancelIntent() {
            if (this.cancelIntent == null) {
                this.cancelIntent = IntentRedirectActivity.createPendingIntent(
                        BoostApplication.getAppContext(), NotificationReceiver.class, "com.opera.max.req_notification_cancel");
            }
            return this.cancelIntent;
        }

        /**
         * The action ends with 1 or 0 for the state, followed by the type. For example, enabled
         * type 2 gives a suffix of 12. The intent is cached, so a new type takes effect only after
         * cancelIntents.
         */
        private PendingIntent getClickIntent(int type, boolean enabled) {
            if (this.clickIntent == null) {
                String action = "com.opera.max.req_notification_click" + (enabled ? "1" : "0") + type;
                this.clickIntent = IntentRedirectActivity.createPendingIntent(
                        BoostApplication.getAppContext(), NotificationReceiver.class, action);
            }
            return this.clickIntent;
        }

        private int getProgress() {
            return this.firstShow ? this.repeatCount : 10 - this.repeatCount;
        }

        /**
         * Dismisses any earlier run first, so old timers and intents cannot mix with the new one.
         * Logs an analytics event chosen by type.
         */
        private void start() {
            this.dismiss();
            this.repeatCount = 0;
            this.phase = 1;
            this.firstShow = this.state.isActive();
            this.postNotification();
            this.handler.postDelayed(this.showRunnable, 6000L);
            this.handler.postDelayed(this.repeatRunnable, 181L);
            switch (this.state.getType()) {
                case 2:
                    Analytics.logEvent(AnalyticsEvent.NOTIFICATION_PRIVACY_SHOWN);
                    break;
                case 3:
                    Analytics.logEvent(AnalyticsEvent.NOTIFICATION_ALL_SAVINGS_SHOWN);
                    break;
                default:
                    Analytics.logEvent(AnalyticsEvent.NOTIFICATION_MOBILE_SAVINGS_SHOWN);
                    break;
            }
        }

        /**
         * The progress value is ignored once phase is 2, because the bar is shown only while phase
         * is 1.
         */
        private void postNotification() {
            int type = this.state.getType();
            boolean state = this.state.isActive();
            int progress = this.getProgress();
            PendingIntent intent = this.getClickIntent(type, state);
            PendingIntent cancel = this.getCancelIntent();
            NotificationReporter.postStateNotification(type, state, (this.phase == 1) ? true : false, progress, 10, intent, cancel);
        }
    }

    /**
     * Holds one pending request (type, requested value, changed flag) and the active flag the
     * scheduler displays. A new update overwrites the previous request.
     */
    private static class NotificationState {
        private int type;
        private boolean active;
        private boolean changed;
        private boolean value;

        /**
         * @return the type
         */
        private int getType() {
            return this.type;
        }

        /**
         * @return the value
         */
        private boolean getValue() {
            return this.value;
        }

        /**
         * @return the active
         */
        public boolean isActive() {
            return this.active;
        }

        /**
         * @param active the active to set
         */
        public void setActive(boolean active) {
            this.active = active;
        }

        /**
         * @return the changed
         */
        public boolean isChanged() {
            return this.changed;
        }

        /**
         * True only while a request is pending and it is for the given type.
         */
        public boolean isChangedFor(int type) {
            return this.isChanged() && this.type == type;
        }

        private void clearChanged() {
            this.changed = false;
        }

        private void update(int type, boolean value) {
            this.type = type;
            this.value = value;
            this.changed = true;
        }
    }

    /**
     * Immutable content for a request notification. An icon or color of 0 means the default is
     * used.
     */
    private static class NotificationContent {
        public final String title;
        public final String text;
        public final int icon;
        public final int color;

        public NotificationContent(String title, String text, int icon, int color) {
            this.title = title;
            this.text = text;
            this.icon = icon;
            this.color = color;
        }
    }

    /**
     * Handles swiping away the request notification, tapping it, and the status turn-off button.
     */
    public static class NotificationReceiver extends IntentRedirectActivity {

        @Override
        public void onProcessIntent(Context context, Intent intent) {
            NotificationReporter reporter = NotificationReporter.getInstance();
            Context appContext = BoostApplication.getAppContext();
            String action = intent.getAction();

            if ("com.opera.max.req_notification_cancel".equals(intent.getAction())) {
                reporter.cancelRequestNotification();
            } else if (action != null && action.startsWith("com.opera.max.req_notification_click")
                    && action.length() > "com.opera.max.req_notification_click1".length()) {
                // The click action carries the enabled flag ('1' or '0') followed by the notification type
                boolean enable = action.charAt("com.opera.max.req_notification_click".length()) == '1';
                // The type is read after the prefix plus one flag character. For example, a suffix
                // of 12 gives enable true and type 2. The length check ensures at least one type
                // character, and text that does not parse as a number gives type 0, which takes
                // the default branch.
                Integer parsedType = TextUtil.parseIntOrNull(action.substring("com.opera.max.req_notification_click1".length()));
                int type = parsedType != null ? parsedType : 0;

                Intent targetIntent;
                switch (type) {
                    case 2:
                        if (enable) {
                            targetIntent = BoostNotificationManager.getActionIntent19(appContext);
                        } else {
                            targetIntent = BoostNotificationManager.getIntentForCode(appContext, 33);
                        }
                        Analytics.logEvent(AnalyticsEvent.NOTIFICATION_PRIVACY_CLICKED);
                        break;
                    case 3:
                        if (enable) {
                            targetIntent = BoostNotificationManager.getIntentForCode(appContext, 0);
                        } else {
                            targetIntent = BoostNotificationManager.getIntentForCode(appContext, 34);
                        }
                        Analytics.logEvent(AnalyticsEvent.NOTIFICATION_ALL_SAVINGS_CLICKED);
                        break;
                    default:
                        // Mobile savings taps open code 11 when the edition flag is enabled, and
                        // code 44 otherwise.
                        if (!FeatureFlags.getEdition().isEnabled()) {
                            targetIntent = BoostNotificationManager.getIntentForCode(appContext, 44);
                        } else {
                            targetIntent = BoostNotificationManager.getIntentForCode(appContext, 11);
                        }
                        Analytics.logEvent(AnalyticsEvent.NOTIFICATION_MOBILE_SAVINGS_CLICKED);
                        break;
                }

                appContext.startActivity(targetIntent);
            } else if ("com.opera.max.uds_turn_off".equals(intent.getAction())) {
                // The user-disconnect flag is set only when the mode is not enabled. Turning off
                // MOBILE_SAVINGS then reaches savingsListener, which removes the status
                // notification through refreshProtectionState.
                if (!ModeController.isModeEnabled()) {
                    SettingsFacade.setDisconnectedByUser(appContext, true);
                }
                SettingsFacade.getSettings().setSetting(AppSettings.SettingKey.MOBILE_SAVINGS, false);
            }

            // Runs for every action, including ones that match no branch.
            Clock.release(context);
        }
    }
}
