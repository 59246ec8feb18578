/*
 * Tells the user that an app's internet access was blocked on a cellular or Wi-Fi network, by one
 * of three routes. It can show this dialog activity, a throttled toast, or an overlay
 * notification. The static entry points notifyIfNeeded and showDialogIfAllowed lock on the class
 * and do nothing while dialogVisible is set; onStart and onStop keep that flag current.
 * showDialogIfAllowed passes the app to the new activity through the static pendingApp, because
 * the intent carries only the network flag. ThrottledNotifier keeps one instance per network type
 * and records a per-uid time of last display to limit repeats. Dialog buttons change the app's
 * blocked or allowed state unless the dialog is sticky, and a network change closes a non-sticky
 * dialog.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.ui.ActivityUtils;
import com.opera.max.global.R;
import app.ui.listeners.ActivityHooks;
import app.ui.listeners.AppBlockedCheckBoxClickListener;
import app.ui.listeners.AppBlockedCheckBoxListener;
import app.ui.listeners.AppBlockedCheckedChangeListener;
import app.ui.listeners.AppBlockedRunnable;
import app.ui.listeners.BaseActivity;

import com.opera.max.ui.v2.dialogs.DialogViews;
import com.opera.max.util.Clock;
import com.opera.max.util.MainThread;
import com.opera.max.vpn.NetworkStateMonitor;
import com.opera.max.web.AppManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.ForegroundAppMonitor;
import com.opera.max.web.NotificationHelper;

public class AppBlockedDialogActivity extends BaseActivity implements ConnectivityMonitor.NetworkListener {

    private AppManager.AppInfo app;
    /**
     * Set from ActivityHooks.isHandled on the launch intent. While true, buttons only close the
     * dialog, outside touches stay enabled, and network changes do not finish it.
     */
    private boolean sticky;
    private boolean cellular;

    public static void postNotification(Context context, AppManager.AppInfo app, boolean cellular) {
        createNotification(context, app, cellular);
    }

    public static void onToggleChanged(CompoundButton buttonView, boolean isChecked) {
        handleToggle(buttonView, isChecked);
    }

    public static void onPositiveClicked(AppBlockedDialogActivity activity, CheckBox checkBox, View btn) {
        activity.handlePositiveClick(checkBox, btn);
    }

    public static void onNegativeClicked(AppBlockedDialogActivity activity, CheckBox checkBox, View btn) {
        activity.handleNegativeClick(checkBox, btn);
    }

    /**
     * When the checkbox is ticked, acknowledge marks the app as shown, records the time and blocks
     * it. When not ticked, the app is only blocked. The notifier lookup runs under the class lock,
     * the same lock notifyIfNeeded holds, so the lazy singleton creation is never raced.
     */
    private void handlePositiveClick(CheckBox cb, View v) {
        if (!sticky) {
            if (cb.isChecked()) {
                synchronized (AppBlockedDialogActivity.class) {
                    ThrottledNotifier.getInstance(this, cellular).acknowledge(app);
                }
            } else {
                app.setBlocked(true, cellular);
            }
        }
        finish();
    }

    /**
     * A ticked checkbox calls setAllowed(false, cellular); an unticked one calls setBlocked(false,
     * cellular). Either way the dialog closes.
     */
    private void handleNegativeClick(CheckBox cb, View v) {
        if (!sticky) {
            if (cb.isChecked()) {
                app.setAllowed(false, cellular);
            } else {
                app.setBlocked(false, cellular);
            }
        }
        finish();
    }

    /**
     * Reads under the same class lock that showDialogIfAllowed holds when writing. The field is
     * never cleared, so onCreate always gets the most recently requested app.
     */
    private static synchronized AppManager.AppInfo getPendingApp() {
        return AppBlockedDialogActivity.pendingApp;
    }

    private static AppManager.AppInfo pendingApp;

    private static CharSequence getMessage(Context context, AppManager.AppInfo app, final boolean cellular) {
        return buildMessage(context, app, cellular, getIconSize(context.getResources()));
    }

    /**
     * Chooses the mobile or Wi-Fi format string, then finds the "%1$s" placeholder. For example,
     * in "A %1$s B" the index is 2, so buildColoredSpannable gets start 2 and length 4 (the
     * placeholder's length) plus the icon size. Without a placeholder, the plain string is
     * returned.
     */
    private static CharSequence buildMessage(Context context, AppManager.AppInfo app, final boolean cellular, final int iconSize) {
        final String message = context.getString(cellular ? R.string.ui_toast_mobile_format : R.string.ui_toast_wifi_format);
        final int ph = message.indexOf("%1$s");
        return ph >= 0 ? UiUtils.buildColoredSpannable(context, app, message, ph, 4, iconSize) : message;
    }

    private static int getIconSize(Resources resources) {
        return resources.getDimensionPixelSize(R.dimen.dialog_icon_size);
    }

    private static CharSequence getShortMessage(Context context, AppManager.AppInfo app, final boolean cellular) {
        // Passes an icon size of 0 for the compact variant used as the toast's and notification's
        // short text.
        return buildMessage(context, app, cellular, 0);
    }

    /**
     * True between onStart and onStop of any instance. While it is true, both notifyIfNeeded and
     * showDialogIfAllowed return without acting.
     */
    private static boolean dialogVisible;

    /**
     * Does nothing; the checkbox state is read only when a button is clicked.
     */
    private static void handleToggle(CompoundButton buttonView, boolean isChecked) {}

    static class ThrottledNotifier {

        /**
         * Lazily created, one per network type, so throttle times for cellular and Wi-Fi are
         * tracked separately and last for the life of the process.
         */
        private static ThrottledNotifier cellularInstance;
        private static ThrottledNotifier wifiInstance;

        private final Context appContext;
        private final boolean cellular;
        /**
         * Maps an app uid to a Long elapsedRealtime timestamp of its last notification or
         * acknowledgement.
         */
        private final SparseArray lastShownTimes = new SparseArray();
        private final Handler handler;

        private ThrottledNotifier(Context context, boolean cellular) {
            // Posts to the main looper so toasts can be requested from any thread.
            this.handler = new Handler(Looper.getMainLooper());
            // Holds the application context rather than the caller's, because this singleton
            // outlives the callers.
            this.appContext = context.getApplicationContext();
            this.cellular = cellular;
        }

        public static void showToastFor(ThrottledNotifier n, AppManager.AppInfo app) {
            n.showToast(app);
        }

        private long now() {
            // Uses the time since boot, so wall-clock changes do not reset or extend the throttle
            // window.
            return SystemClock.elapsedRealtime();
        }

        private static ThrottledNotifier getInstance(Context context, boolean cellular) {
            if (cellular && cellularInstance == null) {
                cellularInstance = new ThrottledNotifier(context, true);
            }
            if (!cellular && wifiInstance == null) {
                wifiInstance = new ThrottledNotifier(context, false);
            }
            return cellular ? cellularInstance : wifiInstance;
        }

        private void showToast(AppManager.AppInfo app) {
            UiUtils.showCustomToast(
                    appContext,
                    getMessage(appContext, app, cellular),
                    TextView.BufferType.SPANNABLE,
                    getIconSize(appContext.getResources()),
                    getShortMessage(appContext, app, cellular),
                    3000);
        }

        // Notify at most once every 12 hours per app
        boolean shouldNotify(AppManager.AppInfo app) {
            // An entry recorded at 1,000 ms allows the next notification from 43,201,000 ms on.
            Long lastShown = (Long)lastShownTimes.get(app.getUid());
            return (lastShown == null) || (now() >= lastShown + 43200000L);
        }

        /**
         * With shown false, the time is recorded before the runnable is posted and the app is then
         * blocked. With shown true, the runnable is only posted.
         */
        void notifyBlocked(final AppManager.AppInfo app, boolean shown) {
            if (!shown) {
                lastShownTimes.put(app.getUid(), Long.valueOf(now()));
            }
            handler.post(new BlockedAppRunnable(this, app));
            if (!shown) {
                app.setBlocked(true, cellular);
            }
        }

        public void acknowledge(AppManager.AppInfo app) {
            app.markShown(cellular);
            lastShownTimes.put(app.getUid(), Long.valueOf(now()));
            app.setBlocked(true, cellular);
        }
    }

    private static void createNotification(
            Context context,
            AppManager.AppInfo app,
            final boolean cellular) {

        // Builds both the spannable full message and the short one. The app icon is scaled to a
        // square of the platform's large notification icon height.
        final CharSequence message = getMessage(context, app, cellular);
        final CharSequence shortMessage = getShortMessage(context, app, cellular);
        Resources resources = context.getResources();
        int iconSize = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

        Drawable appIcon = UiUtils.loadDrawable(context, app.getUid());
        Bitmap bitmap = ActivityUtils.drawableToBitmap(resources, appIcon, iconSize, iconSize);

        NotificationHelper.getInstance()
                .showOverlayAlternative(
                        null,
                        29,
                        R.color.notificationColor,
                        cellular ? R.drawable.cellularIcon : R.drawable.wifiIcon,
                        bitmap,
                        context.getString(R.string.ui_automatic_internet_access),
                        shortMessage,
                        NotificationHelper.NotificationReceiver.appBlockingIntent(context, cellular),
                        context.getString(R.string.v5_dismiss),
                        null,
                        null,
                        true,
                        message);
    }

    /**
     * Requires three things before notifying, in order: no dialog is visible, the 12-hour throttle
     * has passed for this uid, and pidChecker reports the app's uid as active.
     * notifyBlocked(false) then records the time and blocks the app.
     */
    public static synchronized void notifyIfNeeded(
            Context context,
            AppManager.AppInfo app,
            ForegroundAppMonitor.PidChecker pidChecker,
            boolean cellular) {

        if (!dialogVisible) {
            ThrottledNotifier notifier = ThrottledNotifier.getInstance(context, cellular);
            if (notifier.shouldNotify(app)) {
                if (pidChecker.isPidActive(app.getUid())) {
                    notifier.notifyBlocked(app, false);
                }
            }
        }
    }

    private static synchronized void setDialogVisible(boolean visible) {
        AppBlockedDialogActivity.dialogVisible = visible;
    }

    public static synchronized void showDialogIfAllowed(Context context, AppManager.AppInfo app, ForegroundAppMonitor.PidChecker pidChecker, boolean cellular) {
        if (!dialogVisible) {
            if (pidChecker.isPidActive(app.getUid())) {
                // Set before anything is started, so onCreate finds the app when it runs.
                pendingApp = app;
                // When Clock reports that activity launches are restricted, a runnable is posted
                // to the main thread instead of starting the activity directly.
                if (Clock.isActivityLaunchRestricted()) {
                    postDialog(context, app, cellular);
                } else {
                    Intent intent = new Intent(context, AppBlockedDialogActivity.class);
                    // Needed because the caller's context may not be an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // onCreate reads this key with a default of true, so a missing extra is
                    // treated as cellular.
                    intent.putExtra("cellular.network", cellular);
                    ActivityUtils.startActivitySafely(context, intent);
                }
            }
        }
    }

    private static void postDialog(Context context, AppManager.AppInfo pendingApp, final boolean cellular) {
        MainThread.getInstance().getHandler().post(new AppBlockedRunnable(context, pendingApp, cellular));
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.removeActivityTransition(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = getPendingApp();
        // A null pendingApp, for example when the activity is recreated in a new process, closes
        // the dialog before any views or listeners are set up.
        if (app == null) {
            finish();
            return;
        }
        sticky = ActivityHooks.isHandled(getIntent());
        cellular = getIntent().getBooleanExtra("cellular.network", true);

        setContentView(R.layout.activity_app_blocked_dialog);
        if (!sticky) {
            // A non-sticky dialog cannot be dismissed by tapping outside, so one of its buttons
            // must decide the outcome.
            setFinishOnTouchOutside(false);
        }

        ConnectivityMonitor monitor = ConnectivityMonitor.getInstance(this);
        // Registered only after the null-app check; onDestroy removes it.
        monitor.addListener(this);

        DialogViews.setIcon(this, R.drawable.dialog_icon);
        DialogViews.setTitleAndValue(this, R.string.v5_automatic_internet_access_header, R.string.ui_automatic_internet_access);
        DialogViews.setMessageText(this, getMessage(this, app, cellular), TextView.BufferType.SPANNABLE);
        DialogViews.setMessageFormatted(this, getIconSize(getResources()));
        DialogViews.setCheckBox(this, R.string.ui_hide_notification_dont_show_again, false, new AppBlockedCheckedChangeListener());
        // Passed to both button listeners so its state is read when a button is clicked.
        final CheckBox checkBox = (CheckBox) findViewById(R.id.dialog_checkbox);

        DialogViews.setSecondButton(this, R.string.ui_hide_notification_no, new AppBlockedCheckBoxClickListener(this, checkBox), DialogViews.ButtonStyle.Normal);
        DialogViews.setThirdButton(this, R.string.ui_hide_notification_yes, new AppBlockedCheckBoxListener(this, checkBox), DialogViews.ButtonStyle.Normal);

        DialogViews.setHeaderVisibility(this, true);
    }

    @Override
    protected void onDestroy() {
        ConnectivityMonitor.getInstance(this).removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Keeps notifications and new dialogs from stacking on top of a dialog that is showing.
        setDialogVisible(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        setDialogVisible(false);
    }

    @Override
    public void onNetworkChanged(NetworkInfo networkInfo) {
        // A cellular dialog finishes when the network becomes Wi-Fi, since isMobileOrWimaxType
        // then returns false, which differs from true. A null network also finishes it.
        boolean finishActivity = networkInfo == null || cellular != NetworkStateMonitor.isMobileOrWimaxType(networkInfo.getType());

        if (!sticky && finishActivity) {
            finish();
        }
    }

}
