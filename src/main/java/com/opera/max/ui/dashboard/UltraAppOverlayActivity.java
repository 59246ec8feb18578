/*
 * Promotes a web app as an alternative to an installed app named by a package tag, either as an
 * overlay activity or as a notification, chosen by Clock.shouldUseNotifications. Both paths look
 * up the installed app with AppManager and the web app with WebAppUtils.findCardWebAppByUrl. When
 * either is missing, the notification path posts nothing and the activity finishes at once. In the
 * activity, lastAction starts as the back action and is overwritten by the try or close handlers.
 * onDestroy reports it with the checkbox state and records usage with OverlayAppTracker for back
 * and close. finish marks the app graced when the checkbox is ticked.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;
import app.ui.ActivityUtils;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.OverlayClickListener;
import app.ui.listeners.OverlayCloseListener;
import com.opera.max.BoostApplication;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.util.Clock;
import com.opera.max.web.BuildFlags;
import com.opera.max.web.NotificationHelper;
import com.opera.max.web.OverlayAppTracker;
import com.opera.max.webapps.WebAppBadges;
import com.opera.max.webapps.WebAppManager;
import com.opera.max.webapps.WebAppManager.WebAppEntry;
import com.opera.max.webapps.WebAppUtils;
import com.opera.max.global.R;
import model.UrlUtils;

import java.util.Collection;
import java.util.Map;

public class UltraAppOverlayActivity extends BaseActivity {

    /**
     * Holds the installed app, not the web app. Its id keys the OverlayAppTracker calls.
     */
    private com.opera.max.web.AppManager.AppInfo webApp;

    /**
     * Config of the matched web app entry. Its id is what recordTryAndOpen launches.
     */
    private UrlUtils webAppData;

    private CheckBox modeCheckBox;

    /**
     * Null until onCreate passes its lookups, so onDestroy sends nothing for an activity that
     * finished early.
     */
    private AnalyticsEvent lastAction;

    /**
     * These static helpers let listener objects from another package invoke the private click
     * handlers.
     */
    public static void callTryClicked(UltraAppOverlayActivity activity, View view) {
        activity.tryClicked(view);
    }

    public static void callCloseClicked(UltraAppOverlayActivity activity, View view) {
        activity.closeClicked(view);
    }

    public static void cancelAppNotification(WebAppEntry entry) {
        // Notifications are tagged with the web app package name and id 2, the same pair that
        // showOverlayNotification posts with.
        NotificationHelper.getInstance().cancelTagged(entry.config.packageName, 2);
    }

    public static void dismissAppNotification(WebAppEntry entry) {
        cancelAppNotification(entry);
    }

    public static void cancelInactiveNotifications() {
        Map<?, ?> entries = WebAppManager.getInstance().getApps();
        // The values are cast unchecked to WebAppEntry. Only entries that do not need installing
        // have their notification cancelled.
        for (WebAppEntry entry : (Collection<WebAppEntry>) entries.values()) {
            if (!entry.needsInstall()) {
                NotificationHelper.getInstance().cancelTagged(entry.config.packageName, 2);
            }
        }
    }

    private void recordMode(AnalyticsEvent socialVideoEvent) {
        // The checkbox state travels as a plain CHECKED or UNCHECKED string next to the given
        // event.
        Analytics.createEvent(socialVideoEvent)
                .putString(AnalyticsParam.MODE, modeCheckBox.isChecked() ? "CHECKED" : "UNCHECKED")
                .send();
    }

    private void recordCloseAndFinish() {
        lastAction = AnalyticsEvent.ULTRA_APP_OVERLAY_CLOSE_CLICKED;
        finish();
    }

    private void recordTryAndOpen() {
        // Set before finish, so onDestroy reports the try action and skips recordUsage for it.
        lastAction = AnalyticsEvent.ULTRA_APP_OVERLAY_TRY_CLICKED;

        WebAppUtils.launchWebApp(this, webAppData.getId(), "UltraAppOverlayActivity");

        // Runs after the web app launch and before finish.
        UiUtils.removeActivityTransition(this);
        finish();
    }
    private void closeClicked(View v) {
        recordCloseAndFinish();
    }

    private void tryClicked(View v) {
        recordTryAndOpen();
    }

    public static void showOverlay(String urlTag) {
        if (Clock.shouldUseNotifications()) {
            showOverlayNotification(urlTag);
        } else {
            startOverlayActivity(urlTag);
        }
    }

    public static void startOverlayActivity(String urlTag) {
        Context context = BoostApplication.getAppContext();
        Intent intent = new Intent(context, UltraAppOverlayActivity.class);
        // The intent is started from the application context rather than an activity, so Android
        // requires NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // onCreate reads the tag back from this extra.
        ActivityUtils.putPackageNameExtra(intent, urlTag);
        ActivityUtils.startActivitySafely(context, intent);
    }

    public static void showOverlayNotification(String urlTag) {
        Context context = BoostApplication.getAppContext();

        com.opera.max.web.AppManager.AppInfo app = com.opera.max.web.AppManager.getInstance(context).findAppByPackage(urlTag, 0);
        WebAppEntry webApp = WebAppUtils.findCardWebAppByUrl(context, urlTag);

        // Nothing is posted unless the app is installed and a matching web app exists.
        if (app != null && app.isInstalled() && webApp != null) {
            String appName = app.getLabel();
            String webAppName = webApp.config.getName(context);
            String webAppText = context.getString(R.string.v2_ultra_app_overlay_title_text, webAppName);

            String webAppDescription;
                // The description depends on the edition and on whether the config has flag 4.
                // Both variants fill in the installed app's label.
                if (BuildFlags.isDefaultEdition()) {
                    if (webApp.config.hasFlag((byte) 4)) {
                        webAppDescription = context.getString(R.string.v2_ultra_app_overlay_body_text_ps1, appName);
                    } else {
                        webAppDescription = context.getString(R.string.v2_ultra_app_overlay_body_text_ps2, appName);
                    }
                } else {
                    if (webApp.config.hasFlag((byte) 4)) {
                        webAppDescription = context.getString(ResourceMapper.getStringId(PromoStringKey.SS_SAVE_DATA_AND_DEVICE_STORAGE_AND_ENHANCE_YOUR_PRIVACY_IN_PS), appName);
                    } else {
                        webAppDescription = context.getString(ResourceMapper.getStringId(PromoStringKey.SS_SAVE_DATA_AND_DEVICE_STORAGE_ENHANCE_YOUR_PRIVACY_AND_BLOCK_ADS_IN_PS), appName);
                    }
                }
            // Prepare texts
            String buttonText = context.getString(WebAppUtils.hasAlternativeLabel(webApp.config)
                    ? R.string.v2_ultra_app_overlay_button_try_alt
                    : R.string.v2_ultra_app_overlay_button_try);
            // The body puts the notification text, which wraps the title, and the description on
            // either side of a blank line.
            String body = context.getString(R.string.v2_ultra_app_overlay_notification_text, context.getString(R.string.v2_ultra_app_overlay_title_text, webAppName)) + "\n\n" + webAppDescription;
            String shineText = context.getString(R.string.v2_ultra_app_overlay_shine_text);

            // Get the icon
            Resources res = context.getResources();
            // The icon is scaled to a square the height of the platform's large notification icon.
            int btnSize = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
            Bitmap icon = ActivityUtils.drawableToBitmap(res, webApp.config.getIcon(context), btnSize, btnSize);

            // Launch the notification
            NotificationHelper.getInstance().showOverlayAlternative(
                    webApp.config.packageName,
                    2,
                    R.color.v2_activity_background,
                    R.drawable.ic_stat_32_series_icon_advisory,
                    icon,
                    webAppText,
                    webAppDescription,
                    NotificationHelper.NotificationReceiver.webAppOpenIntent(context, webApp),
                    buttonText,
                    NotificationHelper.NotificationReceiver.dontShowOverlayIntent(context, app.getId()),
                    shineText,
                    true,
                    body,
                    WebAppBadges.createClearBadgeIntent(context, webApp.config.packageName));

        }
    }

    @Override
    public void finish() {
        super.finish();
        // modeCheckBox is null when onCreate bailed out before setting the layout. This guard
        // therefore also keeps a missing webApp from being used.
        if (modeCheckBox != null && modeCheckBox.isChecked()) {
            OverlayAppTracker.getInstance(this).markGraced(webApp.getId());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String urlTag = ActivityUtils.getPackageNameExtra(getIntent());

        webApp = com.opera.max.web.AppManager.getInstance(this).findAppByPackage(urlTag, 0);
        final WebAppManager.WebAppEntry entry = WebAppUtils.findCardWebAppByUrl(this, urlTag);

        // A missing or uninstalled app, or no matching web app, ends the activity before any UI or
        // lastAction is set up.
        if (webApp == null || !webApp.isInstalled() || entry == null) {
            finish();
            return;
        }

        webAppData = entry.config;
        // Stays as the back action when the user leaves without pressing either button.
        lastAction = AnalyticsEvent.ULTRA_APP_OVERLAY_BACK_CLICKED;

        setContentView(R.layout.v2_dialog_ultra_ws_overlay);

        String appName = webApp.getLabel();
        String webAppName = webAppData.getName(this);
        String webAppText = getString(R.string.v2_ultra_app_overlay_title_text, webAppName);

        // Fill texts
        ((ImageView) findViewById(R.id.v2_ultra_app_web_app_icon)).setImageDrawable(webAppData.getIcon(this));
        ((TextView) findViewById(R.id.v2_ultra_app_web_app_name)).setText(webAppText);
        ((TextView) findViewById(R.id.v2_ultra_app_overlay_desc_2)).setText(getString(R.string.v2_ultra_app_overlay_desc_2, webAppName, appName));

        // Non-default editions fill the two extra privacy lines. The default edition hides them
        // entirely.
        if (!BuildFlags.isDefaultEdition()) {
            ((TextView) findViewById(R.id.v2_ultra_app_overlay_desc_1)).setText(ResourceMapper.getStringId(PromoStringKey.SS_PROTECT_YOUR_PRIVACY_HEADER));
            ((TextView) findViewById(R.id.v2_ultra_app_overlay_desc_3)).setText(
                    getString(
                            ResourceMapper.getStringId(PromoStringKey.SS_BLOCK_AD_TRACKERS_MASK_YOUR_DNS_AND_ANONYMISE_YOUR_CONNECTION_TO_PROTECT_YOURSELF_ON_PUBLIC_WI_FI_NETWORKS_WHILE_USING_PS),
                            webAppName));

        } else {
            findViewById(R.id.v2_ultra_app_overlay_desc_1).setVisibility(View.GONE);
            findViewById(R.id.v2_ultra_app_overlay_desc_3).setVisibility(View.GONE);
        }

        TextView tryAppBtn = ((TextView) findViewById(R.id.v2_ultra_app_overlay_try_btn));
        if (WebAppUtils.hasAlternativeLabel(webAppData)) {
            tryAppBtn.setText(R.string.v2_ultra_app_overlay_button_try_alt);
        } else {
            tryAppBtn.setText(R.string.v2_ultra_app_overlay_button_try);
        }

        // Both listeners receive this activity and reach its handlers through the static call
        // helpers.
        findViewById(R.id.v2_ultra_app_overlay_bg).setOnClickListener(new OverlayClickListener(this));
        tryAppBtn.setOnClickListener(new OverlayCloseListener(this));

        // Read later by recordMode and finish to get the user's choice.
        modeCheckBox = (CheckBox) findViewById(R.id.v2_ultra_app_launch_chkbox);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Skipped when onCreate finished early, since lastAction is then still null.
        if (lastAction != null) {
            recordMode(lastAction);
            // Usage is recorded for back and close only. A try press is not counted.
            if (lastAction == AnalyticsEvent.ULTRA_APP_OVERLAY_BACK_CLICKED ||
                    lastAction == AnalyticsEvent.ULTRA_APP_OVERLAY_CLOSE_CLICKED) {
                OverlayAppTracker.getInstance(this).recordUsage(webApp.getId());
            }
        }
    }


}
