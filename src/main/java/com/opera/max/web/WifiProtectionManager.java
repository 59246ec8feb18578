/*
 * Turns Wi-Fi scan alerts from the alert manager into notifications and handles taps on them.
 * start() registers two listeners on a single lazily created instance. Alert events check the
 * current snapshot against the frequency and quiet-time rules in shouldShowAlert; an alert that
 * passes becomes currentAlert, is posted under one of three notification ids and starts a
 * screen-on timer. Wi-Fi changes cancel a notification that no longer matches the protection
 * state. Taps reach handleAction through NotificationReceiver, which expires the timer, snoozes or
 * dismisses the alert, clears notifications and may open a screen.
 */
package com.opera.max.web;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.opera.max.BoostApplication;
import com.opera.max.util.AdTiming;
import com.opera.max.util.Clock;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.IntentRedirectActivity;
import com.opera.max.util.LooperTask;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

/* Shows and handles the Wi-Fi scan alert notifications. */
public class WifiProtectionManager {
    /**
     * Every id this class posts under: 27 in boost mode, 50 when Wi-Fi is unprotected and 49 when
     * it is protected, as chosen in showAlertNotification; cancelNotifications clears all three.
     */
    private static final int[] SCAN_NOTIFICATION_IDS = new int[]{27, 49, 50};

    private static WifiProtectionManager instance;

    /**
     * Synchronized so concurrent first calls still create one instance; creating it cancels any
     * scan notifications left from before.
     */
    public static synchronized WifiProtectionManager getInstance() {
        return instance == null ?
                (instance = new WifiProtectionManager()) :
                instance;
    }

    /**
     * Registered with the alert manager only between start() and stop().
     */
    private final AlertManager.AlertListener stateListener = new AlertManager.AlertListener() {
        @Override
        public void onAlertUpdated() {
            // A dismissed current alert must not keep its notification or its running timer.
            if (currentAlert != null && currentAlert.isDismissed()) {
                clearCurrentAlert();
            }
        }

        @Override
        public void onStarted() {
            NotificationActions.handleStart(this);
        }

        @Override
        public void onAlertsCleared() {
            clearCurrentAlert();
        }

        @Override
        public void onAlertEvent(AlertManager.AlertEvent alertEvent) {
            // Protected-state changes are ignored here; every other event re-evaluates the current
            // snapshot.
            if (alertEvent == AlertManager.AlertEvent.ProtectedStateChanged)
                return;

            AlertManager.AlertSnapshot snapshot = AlertManager.getInstance(getContext()).getCurrent();
            if (snapshot != null && snapshot.valid) {
                // ignoreNextChange, set by suppressNextChange(), makes one valid event clear the
                // alert instead of showing it and is reset after either branch; an invalid or
                // missing snapshot leaves it set.
                if (!ignoreNextChange && shouldShowAlert(snapshot.alert, snapshot.host)) {
                    currentAlert = snapshot.alert;
                    showAlert(snapshot.alert, snapshot.host);
                    // The timer restarts with each shown alert, measuring screen-on time from this
                    // moment.
                    alertTimer.start();
                } else {
                    clearCurrentAlert();
                }

                ignoreNextChange = false;
            } else {
                clearCurrentAlert();
            }
        }

        @Override
        public void onHostStateChanged(AuthTypes.HostState hostState, String s, boolean b) {
            NotificationActions.handleSelection(this, hostState, s, b);
        }
    };

    private final WebConnectionManager.StateAdapter wifiListener = new WebConnectionManager.StateAdapter() {
        @Override
        public void onWifiConnectedChanged(boolean available) {
            // Outside boost mode, cancels 50 (the unprotected alert) once Wi-Fi counts as
            // protected, or 49 (the protected alert) otherwise, removing the posted notification
            // that no longer matches.
            if (!BoostManager.isBoostEnabled()) {
                Context context = getContext();
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.cancel(isWifiProtected() ? 50 : 49);
                }
            }
        }
    };

    /**
     * Picks title, text, colour, icon, id and tap target from boost mode and protection state,
     * adds up to two actions and posts the result; with keepOthers false the other two scan ids
     * are cancelled.
     */
    private static void showAlertNotification(AlertManager.Alert alert, AuthTypes.HostState host, boolean isProtected, boolean keepOthers) {
        NotificationHelper notificationHelper = NotificationHelper.getInstance();
        if (!notificationHelper.refreshEnabled())
            return;

        Context context = getContext();
        String channel = BoostNotificationManager.ensureChannel(BoostNotificationManager.ChannelType.GenericChannel);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);

        boolean isBoostMode = BoostManager.isBoostEnabled();
        boolean isPremiumOrFreemium = PlanManager.getInstance().isPremiumOrFreemium();
        // The details intent triggers a scan for premium or freemium users when scanning is
        // enabled, otherwise the details action; it serves as the tap target and as a button.
        PendingIntent detailsIntent = buildPendingIntent(isPremiumOrFreemium && FeatureFlags.isScanFeatureEnabled()
                ? "com.samsung.max.wifi.scan.alert.scan"
                : "com.samsung.max.wifi.scan.alert.details");
        PendingIntent protectIntent = buildPendingIntent("com.samsung.max.wifi.scan.alert.protect");

        String primaryActionTitle;
        String description;
        int color;
        int icon;
        PendingIntent contentIntent;
        int notificationId;
        // Boost mode takes precedence over protection state: boost gives id 27, unprotected gives
        // 50 with a tap that triggers protect, protected gives 49.
        if (isBoostMode) {
            primaryActionTitle = context.getString(ResourceIds.wifiTitleBoost);
            description = context.getString(ResourceIds.wifiTextProtected);
            color = ColorRes.colorAlertBoost;
            icon = ResourceIds2.iconBoost;
            notificationId = 27;
            contentIntent = detailsIntent;
        } else if (!isProtected) {
            primaryActionTitle = context.getString(ResourceIds.wifiTitleUnprotected);
            if (FeatureFlags.isScanFeatureEnabled())
                description = context.getString(ResourceIds.wifiTextScan);
            else
                description = context.getString(ResourceIds.wifiTextUnprotected);

            color = ColorRes.colorAlertWarn;
            icon = ResourceIds2.iconWarn;
            notificationId = 50;
            contentIntent = protectIntent;
        } else {
            primaryActionTitle = context.getString(ResourceIds.wifiTitleProtected);
            description = context.getString(ResourceIds.wifiTextProtected);
            color = ColorRes.colorAlertInfo;
            icon = ResourceIds2.iconAlert;
            notificationId = 49;
            contentIntent = detailsIntent;
        }

        // An alert with a prefix gets it in front of the title, e.g. prefix P gives "P: " followed
        // by the title.
        if (alert != null && alert.getPrefix() != null)
            primaryActionTitle = alert.getPrefix() + ": " + primaryActionTitle;

        String title;
        PendingIntent actionIntent;
        // Snooze is offered inside the recent window, with the AdTiming snooze limit in brackets
        // when above zero; otherwise a prefixed alert offers disable and an unprefixed one gets no
        // first action.
        if (alert != null && host != null && isWithinRecentWindow(alert, host)) {
            int snoozeCount = AdTiming.getSnoozeLimit(isUnknownOrSame(alert, host));
            if (snoozeCount > 0) {
                title = context.getString(ResourceIds.actionSnooze) + " (" + context.getString(ResourceIds.snoozeCountFormat,
                        Integer.valueOf(snoozeCount)) + ")";
            } else {
                title = context.getString(ResourceIds.actionSnooze);
            }

            actionIntent = buildPendingIntent("com.samsung.max.wifi.scan.alert.snooze");
        } else if (alert != null && alert.getPrefix() != null) {
            title = context.getString(ResourceIds.actionDisable);
            actionIntent = buildPendingIntent("com.samsung.max.wifi.scan.alert.disable");
        } else {
            title = null;
            actionIntent = null;
        }

        builder.setSmallIcon(icon).setColor(ContextCompat.getColor(context, color)).setContentTitle(primaryActionTitle)
                .setContentText(description).setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                .setAutoCancel(true).setOngoing(false).setTicker(null).setCategory("status").setVisibility(1).setShowWhen(false)
                .setPriority(1).setContentIntent(contentIntent);

        if (title != null && actionIntent != null) {
            builder.addAction(0, title, actionIntent);
        }

        // Second action: scan or details when scanning is enabled, protect when unprotected
        // outside boost mode, else details.
        if (FeatureFlags.isScanFeatureEnabled()) {
            if (isPremiumOrFreemium) {
                builder.addAction(0, context.getString(ResourceIds.actionScan), detailsIntent);
            } else {
                builder.addAction(0, context.getString(ResourceIds.actionDetails), detailsIntent);
            }
        } else if (!isBoostMode && !isProtected) {
            builder.addAction(0, context.getString(ResourceIds.actionProtect), protectIntent);
        } else {
            builder.addAction(0, context.getString(ResourceIds.actionDetails), detailsIntent);
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Only the chosen id is posted; the other scan ids are cancelled unless keepOthers is
            // set.
            for (int notID : SCAN_NOTIFICATION_IDS) {
                if (notificationId == notID) {
                    nm.notify(notificationId, builder.build());
                } else if (!keepOthers) {
                    nm.cancel(notID);
                }
            }
        }
    }

    /**
     * Checks in order: notifications enabled, ad timing enabled, alert not dismissed and, without
     * the scan feature, neither boost nor protected Wi-Fi; then the count window and the quiet
     * period.
     */
    private static boolean shouldShowAlert(AlertManager.Alert alert, AuthTypes.HostState host) {
        NotificationHelper notificationHelper = NotificationHelper.getInstance();
        if (!notificationHelper.refreshEnabled())
            return false;

        if (!AdTiming.isAdTimingEnabled())
            return false;

        if (alert.isDismissed())
            return false;

        if (!FeatureFlags.isScanFeatureEnabled()) {
            boolean isBoostEnabled = BoostManager.isBoostEnabled();
            boolean isProtected = isWifiProtected();
            if (isBoostEnabled || isProtected)
                return false;
        }

        long currentTime = now();
        // Whether the alert has no prefix or the host is secured selects which set of AdTiming
        // limits applies.
        boolean unknownOrSame = isUnknownOrSame(alert, host);

        int maxCount = AdTiming.getMaxCount(unknownOrSame);
        long windowMillis = AdTiming.getWindowMillis(unknownOrSame);
        // Stay quiet once the alert has reached its maximum count inside its window.
        if (maxCount > 0 &&
                windowMillis > 0 &&
                alert.getCount() >= maxCount &&
                currentTime >= alert.getWindowStart() &&
                currentTime < alert.getWindowStart() + windowMillis)
            return false;

        // Example: quietMillis 60000 with quiet start 100000 blocks from 100000 through 159999 and
        // allows from 160000; a zero or negative quiet start, a time before it, or quietMillis of
        // zero or less also allows.
        long quietMillis = AdTiming.getQuietMillis(unknownOrSame);
        return quietMillis <= 0 ||
                alert.getQuietStart() <= 0 ||
                currentTime < alert.getQuietStart() ||
                currentTime >= alert.getQuietStart() + quietMillis;
    }

    /**
     * True only when both limits are positive and the alert has no prefix or a count below
     * maxCount; e.g. maxCount 3 with a prefix gives true at count 2 and false at count 3.
     */
    private static boolean isWithinRecentWindow(AlertManager.Alert alert, AuthTypes.HostState host) {
        boolean unknownOrSame = isUnknownOrSame(alert, host);
        int maxCount = AdTiming.getMaxCount(unknownOrSame);
        long windowMillis = AdTiming.getWindowMillis(unknownOrSame);
        if (maxCount > 0 && windowMillis > 0) {
            return alert.getPrefix() == null || alert.getCount() < maxCount;
        }
        return false;
    }

    private static void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            for (int id : SCAN_NOTIFICATION_IDS)
                notificationManager.cancel(id);
        }
    }

    /**
     * Cancels the notifications, drops the alert and stops the timer together, so no expiry
     * reaches an alert that is gone.
     */
    private void clearCurrentAlert() {
        cancelNotifications();
        this.currentAlert = null;
        alertTimer.cancel();
    }

    private static Context getContext() {
        return BoostApplication.getAppContext();
    }

    private static PendingIntent buildPendingIntent(String actionKey) {
        return IntentRedirectActivity.createPendingIntent(getContext(),
                WifiProtectionManager.NotificationReceiver.class, actionKey);
    }

    /**
     * elapsedRealtime is unaffected by wall-clock changes, so the window and quiet comparisons do
     * not jump when the user changes the time.
     */
    private static long now() {
        return SystemClock.elapsedRealtime();
    }

    private final ScanAlertTimer alertTimer = new ScanAlertTimer();

    /**
     * Expires the current alert once the screen has been on for 10 seconds since start(), checking
     * every 20 seconds through a LooperTask.
     */
    private class ScanAlertTimer {
        private final LooperTask timeoutTask = new LooperTask() {
            @Override
            protected void runTask() {
                // active stops a task that still runs after cancel() from doing anything.
                if (ScanAlertTimer.this.active) {
                    long screenOnTime = ScreenStateMonitor2.getInstance().getScreenOnTime();
                    long startScreenTime = ScanAlertTimer.this.startTime;
                    // Example: starting at screen-on time 5000 with 12000 now gives 7000, below
                    // 10000, so the check runs again 20 seconds later.
                    long elapsedScreenTime = screenOnTime - startScreenTime;
                    // Expire once the screen has been on for 10 s since the start, else check again later.
                    if (elapsedScreenTime >= 10000L) {
                        ScanAlertTimer.this.expire();
                    } else {
                        schedule(20000L);
                    }
                }
            }
        };

        private boolean active;
        private long startTime;

        void cancel() {
            this.active = false;
            this.startTime = 0L;
            this.timeoutTask.cancel();
        }

        void start() {
            // Cancelling first resets the state and the pending task before the new schedule.
            cancel();
            this.active = true;
            this.startTime = ScreenStateMonitor2.getInstance().getScreenOnTime();
            this.timeoutTask.schedule(20000L);
        }

        void expire() {
            // Only an active timer notifies the alert, so expire() after cancel() does nothing;
            // the timer is cancelled before onExpired() runs.
            if (this.active) {
                cancel();
                if (currentAlert != null)
                    currentAlert.onExpired();
            }
        }
    }

    /**
     * An alert without a prefix counts as true without reading the host; otherwise the host's
     * secured state decides.
     */
    private static boolean isUnknownOrSame(AlertManager.Alert alert, AuthTypes.HostState host) {
        return alert.getPrefix() == null || host.isSecured();
    }

    private static void showAlert(AlertManager.Alert alert, AuthTypes.HostState host) {
        showAlertNotification(alert, host, isWifiProtected(), false);
    }

    /**
     * Wi-Fi counts as protected when the web connection manager allows the Wi-Fi network type.
     */
    private static boolean isWifiProtected() {
        Context context = getContext();
        WebConnectionManager webConnectionManager = WebConnectionManager.ensureInstance(context);
        WebConnectionManager.NetworkType wifi = WebConnectionManager.NetworkType.Wifi;
        return webConnectionManager.isAllowed(wifi);
    }

    private WifiProtectionManager() {
        cancelNotifications();
    }

    /**
     * Consumed by the next valid alert event, whatever that event decides.
     */
    private boolean ignoreNextChange;

    public void suppressNextChange() {
        this.ignoreNextChange = true;
    }

    private AlertManager.Alert currentAlert;

    private boolean started;

    /**
     * Repeated calls do nothing, as does a call when protection is unsupported; stop() clears the
     * alert and removes the listeners in reverse order.
     */
    public void start() {
        if (!this.started && FeatureFlags.isProtectionSupported()) {
            this.started = true;
            AlertManager alertManager = AlertManager.getInstance(getContext());
            alertManager.addListener(stateListener);
            WebConnectionManager connectionManager = WebConnectionManager.ensureInstance(getContext());
            connectionManager.addListener(wifiListener);
        }
    }

    public void stop() {
        if (this.started) {
            this.started = false;
            this.clearCurrentAlert();
            WebConnectionManager connectionManager = WebConnectionManager.ensureInstance(getContext());
            connectionManager.removeListener(wifiListener);
            AlertManager alertManager = AlertManager.getInstance(getContext());
            alertManager.removeListener(stateListener);
        }
    }

    /**
     * A tap action received before the instance existed, stored by NotificationReceiver.
     */
    private String pendingAction;

    /**
     * With no current alert, adopts a valid snapshot's alert and starts its timer before running
     * the saved action, so snooze or disable applies to it; with an alert already current the
     * saved action is dropped.
     */
    public void resumePendingAction() {
        if (this.pendingAction != null) {
            if (this.currentAlert == null) {
                Context context = getContext();
                AlertManager alertManager = AlertManager.getInstance(context);
                AlertManager.AlertSnapshot alertSnapshot = alertManager.getCurrent();
                if (alertSnapshot != null && alertSnapshot.valid) {
                    this.currentAlert = alertSnapshot.alert;
                    this.alertTimer.start();
                }
                this.handleAction(this.pendingAction);
            }
            this.pendingAction = null;
        }
    }

    private void handleAction(String action) {
        if (this.currentAlert != null) {
            // Expiring first notifies the alert before it is dismissed or snoozed; afterwards
            // notifications, alert and timer are cleared.
            this.alertTimer.expire();
            if ("com.samsung.max.wifi.scan.alert.disable".equals(action)) {
                this.currentAlert.dismiss(true);
            } else if ("com.samsung.max.wifi.scan.alert.snooze".equals(action)) {
                this.currentAlert.snooze();
            }
            this.clearCurrentAlert();
        } else {
            cancelNotifications();
        }

        // Whether or not an alert was current, the scan, details and protect actions open a
        // screen.
        if ("com.samsung.max.wifi.scan.alert.scan".equals(action)) {
            Context context = getContext();
            Intent intent = BoostNotificationManager.createScanIntent(context);
            context.startActivity(intent);
        } else if ("com.samsung.max.wifi.scan.alert.details".equals(action)) {
            Context context = getContext();
            Intent intent = BoostNotificationManager.getActionIntent52(context);
            context.startActivity(intent);
        } else if ("com.samsung.max.wifi.scan.alert.protect".equals(action)) {
            // Protect opens the protection screen only while Wi-Fi is unprotected outside boost
            // mode; otherwise it falls back to scan or details, matching the notification's
            // buttons.
            if (!BoostManager.isBoostEnabled() && !isWifiProtected()) {
                Context context = getContext();
                Intent intent = BoostNotificationManager.getActionIntent20(context);
                context.startActivity(intent);
            } else if (FeatureFlags.isScanFeatureEnabled()) {
                Context context = getContext();
                Intent intent = BoostNotificationManager.createScanIntent(context);
                context.startActivity(intent);
            } else {
                Context context = getContext();
                Intent intent = BoostNotificationManager.getActionIntent52(context);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Receives the pending intents built by buildPendingIntent and routes each action to the
     * manager.
     */
    public static class NotificationReceiver extends IntentRedirectActivity {
        @Override
        public void onProcessIntent(Context context, Intent intent) {
            // Without a manager yet, the action is kept until resumePendingAction() runs.
            if (WifiProtectionManager.instance == null) {
                // getInstance() here creates the manager, whose constructor cancels all scan
                // notifications; the action waits for resumePendingAction().
                WifiProtectionManager.getInstance().pendingAction = intent.getAction();
            } else {
                WifiProtectionManager.getInstance().handleAction(intent.getAction());
            }
            Clock.markTime(context);
        }
    }
}
