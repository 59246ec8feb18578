/*
 * Launches web apps, adds home screen shortcuts for them and tracks how they are used, all driven
 * by WebAppManager entries and their per-package device settings. A launch goes either through
 * WebAppLauncherActivity, which logs and hands over to the splash screen, or through startWebApp
 * and startExternalWebApp. Those two pack the entry's config, device settings and ad timings into
 * a Bundle and start a web view activity, in the main process or in a per-app affinity process
 * depending on the separate-process setting. Shortcuts are pinned through the shortcut API or sent
 * as the legacy install broadcast, and per-package long preferences record them.
 * WebViewEventReceiver reacts to web view lifecycle broadcasts and counts main-session launches
 * and start-page loads toward thresholds; reaching one either turns on a site's global launcher
 * icon or offers a shortcut dialog.
 */
package com.opera.max.webapps;

import app.ui.listeners.BaseActivity;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import appconfig.AdSettings;
import appconfig.BundleHelper;
import model.DeviceInfo;
import model.UrlUtils;

import base.BaseReceiver;
import base.ColorIds;
import base.DimenIds;
import base.DrawableIds;
import base.IconIds;
import base.StringIds;

import com.opera.max.BoostApplication;
import com.opera.max.ads.AdManager;
import com.opera.max.shared.activityTracker.ActivityTracker;
import com.opera.max.ui.SunsetActivity;
import com.opera.max.ui.dashboard.AppDetailsActivity;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.dashboard.UltraAppOverlayActivity;
import com.opera.max.ui.dashboard.UltraAppSplashActivity;
import com.opera.max.ui.dashboard.UltraLauncherActivity;
import com.opera.max.ui.v2.cards.WebAppCard;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.AdTiming;
import com.opera.max.util.Clock;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.MainThread;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppManager;
import com.opera.max.web.BoostManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.WebWhitelistManager;
import com.opera.max.webview.WebViewActivity;

import app.ui.ActivityUtils;
import app.ui.BitUtils;
import app.ui.StringUtils;


import app.dialogs.BaseDialogFragment;

import resources.LayoutFlags;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only static helpers and nested components; being abstract, it cannot be instantiated
 * directly.
 */
public abstract class WebAppUtils {
    public static final Comparator descendingDataComparator = new DescendingDataComparator();
    public static final Comparator ascendingDataComparator = new AscendingDataComparator();

    /**
     * Sites that can get a launcher icon of their own. Each constant pairs the web app key it is
     * looked up by with the activity class whose enabled state shows or hides that icon.
     */
    private enum PopularSite {
        Facebook("facebook", WebAppGlobalIconActivity.FacebookGlobalIconActivity.class),
        Instagram("instagram", WebAppGlobalIconActivity.InstagramGlobalIconActivity.class),
        Twitter("twitter", WebAppGlobalIconActivity.TwitterGlobalIconActivity.class),
        Wikipedia("wikipedia", WebAppGlobalIconActivity.WikipediaGlobalIconActivity.class);

        final String key;
        final Class iconActivity;

        /**
         * Scans the constants in declaration order. A key that matches none gives null, and
         * countGlobalIconLaunch then returns without counting.
         */
        static PopularSite fromKey(String key) {
            for (PopularSite site : values()) {
                if (StringUtils.equals(site.key, key)) {
                    return site;
                }
            }
            return null;
        }

        PopularSite(String key, Class iconActivity) {
            this.key = key;
            this.iconActivity = iconActivity;
        }

        /**
         * Maps each site to its own config key and reads the threshold through AdTiming. The
         * default label shares the first case, so a constant without a case of its own would read
         * the first site's key. A result of zero or less makes resetGlobalIcons and
         * countGlobalIconLaunch turn that site's icon off.
         */
        int getIconThreshold() {
            final String configKey;
            switch (this) {
                default:
                case Facebook:
                    configKey = "web.apps.global.icon.threshold.facebook";
                    break;
                case Instagram:
                    configKey = "web.apps.global.icon.threshold.instagram";
                    break;
                case Twitter:
                    configKey = "web.apps.global.icon.threshold.twitter";
                    break;
                case Wikipedia:
                    configKey = "web.apps.global.icon.threshold.wikipedia";
                    break;
            }

            return AdTiming.getIconThreshold(configKey);
        }
    }

    public static boolean isEnabled() {
        return false;
    }

    /**
     * True when web views run in processes of their own. The launch paths then route to an
     * affinity activity chosen per package instead of the main-process web view activity.
     */
    public static boolean isWebAppsEnabled() {
        return SettingsFacade.getSettings().webviewsInSeparateProcess.getValue();
    }

    public static int getLabelResId() {
        return StringIds.webAppsLabel;
    }

    /**
     * Passes no url, so startWebApp adds no url extra to the intent.
     */
    public static void openWebApp(Context context, UrlUtils launcherUrl, boolean newTask) {
        startWebApp(context, launcherUrl.getPackageName(), null, newTask);
    }

    /**
     * Goes through the launcher trampoline with animation on; startWebAppLauncher takes the same
     * path with animation off.
     */
    public static void openWebApp(Context context, String packageName, String launchContext) {
        launchWebApp(context, packageName, launchContext);
    }

    public static void launch(Context context, String packageName, String launchContext) {
        launchWebApp(context, packageName, launchContext);
    }

    /** Opens the url in the web app's own web view. */
    public static void openUrl(Context context, UrlUtils launcherUrl, String url, boolean newTask) {
        // A null launcher url does nothing.
        if (launcherUrl != null) {
            startWebApp(context, launcherUrl.getPackageName(), url, newTask);
        }
    }

    public static int getLocationRationale() {
        return StringIds.locationRationale;
    }

    public static boolean hasAlternativeLabel(UrlUtils launcherUrl) {
        return launcherUrl.hasAlternativeLabel();
    }

    /** Throws for a category that is not known, so that a record holding one counts as broken. */
    static byte checkType(byte type) {
        // Both bounds are inclusive, and every value between them passes.
        if (type < UrlUtils.TYPE_OTHER || type > UrlUtils.TYPE_UTILITY) {
            throw new IllegalArgumentException("web app type " + type);
        }
        return type;
    }

    /** Throws for feature bits that are not known, so that a record holding them counts as broken. */
    static byte checkKind(byte kind) {
        // Negative bytes fail, so a stored byte with its top bit set, such as 0x80 read back as
        // -128, marks the record as broken.
        if (kind < 0 || kind > UrlUtils.KIND_MAX) {
            throw new IllegalArgumentException("web app kind " + kind);
        }
        return kind;
    }

    /** A web app is installed when it has its home screen shortcut. */
    public static boolean isInstalled(UrlUtils launcherUrl) {
        return hasWebAppShortcut(launcherUrl);
    }

    /**
     * Writes the shortcut preference before pinning, so isInstalled can report true even on the
     * legacy broadcast path, where pinned shortcuts cannot be listed.
     */
    static void install(Context context, UrlUtils launcherUrl, String launchContext, boolean returnHome) {
        createWebAppShortcut(context, launcherUrl, launchContext, returnHome);
    }

    /** Follows the thresholds of the popular sites' own icons when the set of packages changes. */
    static void updatePackages(Context context) {
        resetGlobalIcons(context);
    }

    /** Makes sure that the Ultra launcher shortcut exists, as every web app launch does. */
    static void sync(Context context, String launchContext) {
        // Does nothing at all when the shortcuts feature flag is off.
        if (FeatureFlags.shortcutsEnabled) {
            ensureUltraLauncherShortcut(context, launchContext);
        }
    }

    /**
     * Returns the AppInfo objects of web apps that still need install, are not hidden and pass the
     * filter; a null filter lets every one through.
     */
    public static List listWebApps(Context context, PackageFilter filter) {
        return getFilteredWebApps(context, filter);
    }

    /** The web app that stands in for the native app of that package, or null. */
    public static WebAppManager.WebAppEntry findWebApp(Context context, String packageName) {
        // Walks the manager's whole map and skips disabled entries. When several enabled entries
        // list the same package, the first one the iteration yields wins.
        for (WebAppManager.WebAppEntry webApp : (Collection<WebAppManager.WebAppEntry>) WebAppManager.getInstance().getApps().values()) {
            if (webApp.isEnabled() && webApp.config.packages.contains(packageName)) {
                return webApp;
            }
        }
        return null;
    }

    /** Web apps of one category; a null filter takes all. */
    public static class WebAppFilter {
        private final byte category;

        public WebAppFilter(byte category) {
            this.category = category;
        }

        /**
         * Static so that a null filter can be passed; null matches every category.
         */
        public static boolean matches(WebAppFilter filter, byte category) {
            return filter == null || filter.category == category;
        }
    }

    /**
     * Starts the home screen in a new task, which lets a non-activity context make the call.
     * createWebAppShortcut calls it after the legacy broadcast when returnHome is set.
     */
    private static void sendToHome(Context context) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityUtils.startActivitySafely(context, intent);
    }

    /**
     * Trampoline with no UI: onCreate reads the package, refreshes the web app's state, logs the
     * launch, starts the splash screen and finishes.
     */
    public static class WebAppLauncherActivity extends AppCompatActivity {
        /**
         * NEW_TASK lets receivers and other non-activity contexts start it. The animate flag
         * travels as an extra, and onCreate drops it for launches from recents.
         */
        public static Intent getIntent(Context context, String packageName, boolean animate,
                                       String launchContext) {
            final Intent intent = new Intent(context, WebAppLauncherActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("extra.package.name", packageName);
            intent.putExtra("extra.launch_context", launchContext);
            ActivityUtils.putAnimationExtra(intent, animate);
            return intent;
        }

        /**
         * Acts only on web apps, and only when their settings are present and differ from the
         * Free Basics settings. A null Free Basics setting counts as different.
         */
        private static void stopWebAppIfInactive(Context context, String packageName) {
            final AppManager.AppInfo appInfo = AppManager.getInstance(context).findAppByPackage(packageName, 0);
            if (appInfo == null || !appInfo.isWebApp()) {
                return;
            }

            final WebAppManager.WebAppEntry entry = appInfo.getWebAppEntry();
            if (entry == null) {
                return;
            }
            final DeviceInfo deviceInfo = WebAppManager.getInstance().getSettings(entry.config.packageName);
            final DeviceInfo freeBasics = WebAppManager.getFreeBasicsSettings();
            if (deviceInfo != null && (freeBasics == null || !deviceInfo.matches(freeBasics))) {
                WebAppManager.getInstance().setWebState(appInfo);
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // In a sunset build every launch goes to the sunset screen instead, and the web app is
            // never opened.
            if (LayoutFlags.isSunset()) {
                SunsetActivity.launch(this, true);
                finish();
                return;
            }

            final Intent intent = getIntent();
            if (intent != null) {
                final String packageName = intent.getStringExtra("extra.package.name");
                stopWebAppIfInactive(this, packageName);
                // Only shortcut launches, which carry a true isShortcut extra, send the click
                // event. A package that normalizes to a key sends it through the event builder;
                // any other package uses the plain tracker.
                if (intent.getBooleanExtra("extra.isShortcut", false)) {
                    if (UrlUtils.normalizeKey(packageName) != null) {
                        Analytics.newEvent(AnalyticsEvent.WEB_APP_SHORTCUT_CLICKED).send();
                    } else {
                        Analytics.track(AnalyticsEvent.WEB_APP_SHORTCUT_CLICKED);
                    }
                }


                // A launch from recents delivers the original intent again, so its extras are
                // stale. Animation is turned off and the launch context is logged as history
                // instead of the stored one.
                final boolean fromRecents = BitUtils.hasFlag(intent.getFlags(), Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
                final boolean animate = !fromRecents && ActivityUtils.getAnimationExtra(intent);

                final String launchContext = fromRecents ? "history" : intent.getStringExtra("extra.launch_context");
                logShowWebApp(packageName, launchContext);

                UltraAppSplashActivity.startSplash(this, packageName, animate, launchContext);
            }

            // Finishes even when there is no intent, so the trampoline never stays on screen.
            finish();
        }
    }

    /**
     * A null launch context leaves the CONTEXT parameter out instead of sending an empty value.
     */
    private static void logShowWebApp(String packageName, String launchContext) {
        Analytics.EventBuilder event = Analytics.newEvent(AnalyticsEvent.SHOW_WEB_APP);
        if (launchContext != null) {
            event.put(AnalyticsParam.CONTEXT, launchContext);
        }
        event.send();
    }

    /**
     * Stores 1 rather than adding to the stored value, so the preference works as a yes/no flag
     * that hasWebAppShortcut reads as non-zero. For the isFreeBasics app the shared
     * savings-shortcut setting is set as well, and getShortcutPref uses that setting as its
     * default.
     */
    private static void incrementShortcutCount(UrlUtils launcherUrl) {
        final AppSettings.LongPref pref = getShortcutPref(launcherUrl);
        pref.setValue(1L);
        if (launcherUrl.isFreeBasics()) {
            SettingsFacade.getSettings().fbSavingsShortcut.setValue(true);
        }
    }

    /**
     * The intent from getIntent already carries NEW_TASK, so an application context can make this
     * call too.
     */
    public static void launchWebApp(Context context, String packageName, String launchContext) {
        final Intent intent = WebAppLauncherActivity.getIntent(context, packageName, true, launchContext);
        context.startActivity(intent);
    }

    /**
     * Returns quietly at each missing link: no app for the package, no web app entry, or no stored
     * device settings. Otherwise it bundles the config, settings and ad timings, picks the
     * activity, counts the launch and starts it, and then makes sure the launcher shortcut exists.
     */
    public static void startWebApp(Context context, String packageName, String url, boolean newTask) {
        final AppManager appManager = AppManager.getInstance(context);
        final AppManager.AppInfo appInfo = appManager.findAppByPackage(packageName, 0);
        if (appInfo == null) {
            return;
        }

        final WebAppManager.WebAppEntry entry = appInfo.getWebAppEntry();
        if (entry == null) {
            return;
        }

        final DeviceInfo deviceInfo = WebAppManager.getInstance().getSettings(entry.config.packageName);
        if (deviceInfo == null) {
            return;
        }

        // Everything the web view needs goes into this Bundle, which crosses into another process
        // when web apps run separately.
        final Bundle config = new Bundle();
        BundleHelper.putConfig(config, entry.config, deviceInfo, buildAdSettings());

        final Intent intent;
        // Main-process path: CLEAR_TOP removes the activities above an existing instance of the
        // web view activity. Separate-process path: the chosen affinity is also written into the
        // config, and SINGLE_TOP lets a running instance take the intent in onNewIntent instead of
        // being recreated.
        if (!WebAppUtils.isWebAppsEnabled()) {
            intent = new Intent(context, WebViewActivity.WebAppActivityMainProcess.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            final WebAppAffinity affinity = WebAppManager.getInstance().chooseWebApp(entry.config.packageName);
            affinity.writeTo(config);
            intent = new Intent(context, affinity.getMainActivity());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // Tells the activity tracker that a launch is under way before the activity starts.
        ActivityTracker.getInstance(context).onLaunching();

        Analytics.track(AnalyticsEvent.WEBVIEW_SESSION_STARTED);
        WebAppManager.getInstance().incrementCounter(entry.config.packageName);
        // Marks this as a main session. WebViewEventReceiver reads the session back from lifecycle
        // broadcast intents, and most of its state updates apply only to main sessions.
        WebViewActivity.WebViewSession.Main.applyTo(intent);
        BundleHelper.putIntoIntent(intent, config);

        // A null or empty url adds no extra.
        if (!StringUtils.isEmpty(url)) {
            intent.putExtra("extra.url", url);
        }

        // newTask does two jobs here: it sets the animation extra, and it picks the start with an
        // exit transition over a plain startActivity.
        ActivityUtils.putAnimationExtra(intent, newTask);
        if (newTask) {
            ActivityUtils.startActivityWithExitTransition(context, intent);
        } else {
            context.startActivity(intent);
        }

        // Every launch made while shortcuts are enabled creates the launcher shortcut if
        // checkUltraLauncherShortcut finds none.
        if (FeatureFlags.shortcutsEnabled) {
            ensureUltraLauncherShortcut(context, "web_app");
        }
    }

    /**
     * Built again on every launch, so each start carries the current AdTiming values.
     */
    private static AdSettings buildAdSettings() {
        return new AdSettings(AdTiming.getBannerDelay(),
                AdTiming.getInterstitialDelay(),
                AdTiming.getRewardDelay(),
                AdTiming.getNativeDelay(),
                AdTiming.getCacheTimeout(),
                AdTiming.getRetryLimit(),
                AdTiming.getMaxAge(),
                AdTiming.getRefreshInterval(),
                AdTiming.getFillTimeout());
    }

    /**
     * Opens a url in an external-urls session, using a config Bundle that arrived through an
     * intent. A null config, or one without a readable record or device info, does nothing.
     */
    private static void startExternalWebApp(Context context, Bundle config, String url, boolean newTask) {
        if (config == null) {
            return;
        }

        final UrlUtils launcherUrl = BundleHelper.readRecord(config);
        final DeviceInfo info = BundleHelper.readDeviceInfo(config);

        if (launcherUrl == null || info == null) {
            return;
        }

        final Intent intent;
        if (!WebAppUtils.isWebAppsEnabled()) {
            intent = new Intent(context, WebViewActivity.WebAppExtActivityMainProcess.class);
        } else {
            // An affinity already stored in the config is kept. Only when none is stored is one
            // chosen for the package and written back, before putIntoIntent, so the started
            // activity receives it.
            WebAppAffinity affinity = WebAppAffinity.fromBundle(config, null);
            if (affinity == null) {
                affinity = WebAppManager.getInstance().chooseWebApp(launcherUrl.packageName);
                affinity.writeTo(config);
            }
            intent = new Intent(context, affinity.getExternalActivity());
        }

        WebViewActivity.WebViewSession.ExternalUrls.applyTo(intent);
        BundleHelper.putIntoIntent(intent, config);

        // Unlike startWebApp, only NEW_TASK is added, and only on request; no CLEAR_TOP or
        // SINGLE_TOP.
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // The url is normalized first, and one that normalizes to null is left out.
        final String normalizedUrl = StringUtils.normalizeUrl(url);
        if (normalizedUrl != null) {
            intent.putExtra("extra.url", normalizedUrl);
        }
        // Always animates and starts with the exit transition, whatever newTask says.
        ActivityUtils.putAnimationExtra(intent, true);
        ActivityUtils.startActivityWithExitTransition(context, intent);
    }

    static void startWebAppLauncher(Context context, String packageName, String launchContext) {
        final Intent intent = WebAppLauncherActivity.getIntent(context, packageName, false, launchContext);
        context.startActivity(intent);
    }

    /**
     * Most recently used first by lastUsed, then label ignoring case, then uid.
     */
    public static int compareDescending(AppManager.AppInfo app1, AppManager.AppInfo app2) {
        return compareByDataDescending(app1, app2);
    }

    /**
     * Lowest config rank first, then label ignoring case, then uid.
     */
    public static int compareAscending(AppManager.AppInfo app1, AppManager.AppInfo app2) {
        return compareByDataAscending(app1, app2);
    }

    /**
     * Turns off the icon of each site whose threshold is now zero or less and whose icon is on,
     * and sets its launch counter back to 0. The counter may hold -1 from an earlier grant, so
     * counting can start again if a positive threshold returns. Sites with a positive threshold
     * are left as they are.
     */
    static void resetGlobalIcons(Context context) {
        for (PopularSite site : PopularSite.values()) {
            if (site.getIconThreshold() <= 0 && Clock.isGlobalIconEnabled(context, site.iconActivity)) {
                SettingsFacade.getSettings().getLongPref("PREF_WEB_APP_GLOBAL_ICON_" + site.key, 0L).setValue(0L);
                Clock.setGlobalIconEnabled(context, site.iconActivity, false);
            }
        }
    }

    /**
     * Pins the launcher shortcut under the fixed id ultra.launcher, the id
     * checkUltraLauncherShortcut looks for among pinned shortcuts, and then sets the stored flag
     * that serves as a fallback.
     */
    public static void createUltraLauncherShortcut(Context context, String launchContext) {
        Intent intent = new Intent(context, UltraLauncherActivity.class);
        // A shortcut API intent must have an action, so ACTION_VIEW is set on that path only.
        if (com.opera.max.util.FeatureFlags.shortcutApiEnabled) {
            intent.setAction(Intent.ACTION_VIEW);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra.isShortcut", true);

        int iconResId = IconIds.ultraLauncherIcon;
        addShortcutWithIconResource(
                context,
                intent,
                iconResId,
                "ultra.launcher",
                context.getString(StringIds.ultraLauncherShortcutName));

        // Set right after the request, whether or not the user accepts the pin or the request
        // throws.
        SettingsFacade.getSettings().ultraLauncherShortcut.setValue(true);

        Analytics.newEvent(AnalyticsEvent.ULTRA_LAUNCHER_SHORTCUT_CREATED)
                .put(AnalyticsParam.CONTEXT, launchContext)
                .send();
    }

    /**
     * Passing true lets the stored flag count as present when no pinned shortcut matches, so once
     * the shortcut has been requested it is not requested again on later launches, even if the
     * user declined or removed it.
     */
    static void ensureUltraLauncherShortcut(Context context, String launchContext) {
        if (BitUtils.isApiAvailable() && !checkUltraLauncherShortcut(true)) {
            createUltraLauncherShortcut(context, launchContext);
        }
    }

    /**
     * Records the shortcut flag first, then builds the launch intent, draws the icon into a square
     * bitmap of the launcher icon size and pins it under the package name, which hasWebAppShortcut
     * matches against pinned ids.
     */
    static void createWebAppShortcut(Context context, UrlUtils launcherUrl, String launchContext,
                                     boolean returnHome) {
        incrementShortcutCount(launcherUrl);

        // The last argument tells the launch intent whether the record lists any domains.
        Intent intent = WebAppShortcuts.getInstance().createLaunchIntent(context, launcherUrl.packageName, !launcherUrl.domains.isEmpty());
        int iconSize = ActivityUtils.getAppIconSize(context);
        String label = launcherUrl.getLabel(context);
        Bitmap bmpIcon = ActivityUtils.drawableToBitmap(context.getResources(), launcherUrl.getIcon(context), iconSize, iconSize);

        addShortcutWithBitmap(context, intent, bmpIcon, launcherUrl.packageName, label);

        // With the shortcut API the system shows its own pin confirmation, so the jump to the home
        // screen is made only on the legacy broadcast path.
        if (returnHome && !com.opera.max.util.FeatureFlags.shortcutApiEnabled) {
            sendToHome(context);
        }

        Analytics.newEvent(AnalyticsEvent.WEB_APP_SHORTCUT_CREATED)
                .put(AnalyticsParam.CONTEXT, launchContext)
                .send();
    }

    /**
     * A feature flag picks one of two delivery paths. The first is a pin request through
     * ShortcutManagerCompat, where any exception is swallowed so callers never see it. The second
     * is the legacy INSTALL_SHORTCUT broadcast sent from the application context. An icon id of 0
     * leaves the shortcut without an explicit icon.
     */
    private static void addShortcutWithIconResource(Context context, Intent intent, int iconResId, String id, String label) {
        if (com.opera.max.util.FeatureFlags.shortcutApiEnabled) {
            try {
                ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, id);
                builder.setIntent(intent);
                builder.setShortLabel(label);
                if (iconResId != 0) {
                    builder.setIcon(IconCompat.createWithResource(context, iconResId));
                }
                ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null);
            } catch (Exception ignored) {
            }
        } else {
            Context appContext = context.getApplicationContext();
            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
            if (iconResId != 0) {
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(context, iconResId));
            }
            // duplicate=false asks launchers that honour it not to add a second icon with the same
            // name and intent.
            addIntent.putExtra("duplicate", false);
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            appContext.sendBroadcast(addIntent);
        }
    }

    /**
     * Same two paths as addShortcutWithIconResource, but with a bitmap icon; a null bitmap is just
     * left out.
     */
    private static void addShortcutWithBitmap(Context context, Intent intent, Bitmap bitmap,
                                              String id, String label) {
        if (com.opera.max.util.FeatureFlags.shortcutApiEnabled) {
            try {
                ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(context, id);
                builder.setIntent(intent);
                builder.setShortLabel(label);
                if (bitmap != null) {
                    builder.setIcon(IconCompat.createWithBitmap(bitmap));
                }
                ShortcutManagerCompat.requestPinShortcut(context, builder.build(), null);
            } catch (Exception ignored) {
            }
        } else {
            Context appContext = context.getApplicationContext();
            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
            if (bitmap != null) {
                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
            }
            addIntent.putExtra("duplicate", false);
            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            appContext.sendBroadcast(addIntent);
        }
    }

    /**
     * Compares the string by exact membership in each entry's domain collection, so a url with a
     * scheme or path matches only if it is stored in that exact form. Null or empty input returns
     * null at once.
     */
    static WebAppManager.WebAppEntry findWebAppByUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }

        for (WebAppManager.WebAppEntry webApp : (Collection<WebAppManager.WebAppEntry>) WebAppManager.getInstance().getApps().values()) {
            if (webApp.config.domains.contains(url)) {
                return webApp;
            }
        }

        return null;
    }

    /**
     * Searches only the apps shown on the web app card, in card order, for the one that stands in
     * for the native app of that package (the callers' url tag).
     */
    public static WebAppManager.WebAppEntry findCardWebAppByUrl(Context context, String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }

        // Unlike findWebApp, this loop does not check whether an entry is enabled; the card's list
        // decides which apps take part.
        for (AppManager.AppInfo webApp : (List<AppManager.AppInfo>) WebAppCard.getWebApps(context)) {
            final WebAppManager.WebAppEntry webAppEntry = webApp.getWebAppEntry();
            if (webAppEntry.config.packages.contains(url)) {
                return webAppEntry;
            }
        }

        return null;
    }

    /**
     * The key holds the package name. For the isFreeBasics app the default comes from the shared
     * savings-shortcut setting, so a shortcut recorded there counts before the per-package
     * preference is ever written.
     */
    private static AppSettings.LongPref getShortcutPref(UrlUtils launcherUrl) {
        final long defValue;
        if (launcherUrl.isFreeBasics()) {
            defValue = SettingsFacade.getSettings().fbSavingsShortcut.getValue() ? 1L : 0L;
        } else {
            defValue = 0L;
        }

        return SettingsFacade.getSettings().getLongPref("PREF_WEB_APP_SHORTCUT_" + launcherUrl.packageName, defValue);
    }

    /**
     * Passing false trusts the pinned-shortcut list when it can be read, so a removed shortcut
     * reports false even if the stored flag is still set.
     */
    public static boolean hasUltraLauncherShortcut() {
        return checkUltraLauncherShortcut(false);
    }

    /**
     * Looks for the ultra.launcher id among pinned shortcuts. With false and a readable list, a
     * miss returns false. With true, a miss falls through to the stored flag. An exception, a null
     * manager or a disabled shortcut API always falls through to the stored flag.
     */
    private static boolean checkUltraLauncherShortcut(boolean ignoreCache) {
        if (com.opera.max.util.FeatureFlags.shortcutApiEnabled) {
            try {
                ShortcutManager shortcutManager = BoostApplication.getAppContext().getSystemService(ShortcutManager.class);
                if (shortcutManager != null) {
                    for (ShortcutInfo shortcutInfo : shortcutManager.getPinnedShortcuts()) {
                        String id = shortcutInfo.getId();
                        if (StringUtils.equals(id, "ultra.launcher")) {
                            return true;
                        }
                    }
                    if (!ignoreCache) {
                        return false;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return SettingsFacade.getSettings().ultraLauncherShortcut.getValue();
    }

    public static boolean shouldShowShortcut(UrlUtils launcherUrl) {
        // Returns true at once when both wifi support and shortcuts are off. Otherwise it returns
        // true when BitUtils.isApiAvailable is false, when the launcher shortcut is pinned or
        // recorded, or when this web app already has its shortcut.
        if (!FeatureFlags.supportsWifi && !FeatureFlags.shortcutsEnabled) {
            return true;
        }
        return !BitUtils.isApiAvailable()
                || checkUltraLauncherShortcut(true)
                || hasWebAppShortcut(launcherUrl);
    }

    /**
     * Pinned shortcut ids are package names, as createWebAppShortcut sets them. A miss or any
     * failure falls back to the stored preference, so a shortcut recorded earlier or sent by the
     * legacy broadcast still counts as present.
     */
    static boolean hasWebAppShortcut(UrlUtils launcherUrl) {
        if (com.opera.max.util.FeatureFlags.shortcutApiEnabled) {
            try {
                ShortcutManager shortcutManager = BoostApplication.getAppContext().getSystemService(ShortcutManager.class);
                if (shortcutManager != null) {
                    for (ShortcutInfo shortcutInfo : shortcutManager.getPinnedShortcuts()) {
                        String id = shortcutInfo.getId();
                        if (StringUtils.equals(id, launcherUrl.packageName)) {
                            return true;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return getShortcutPref(launcherUrl).getValue() != 0;
    }

    /**
     * Dialog hosted by ShortcutDialogActivity that offers a home screen shortcut for that
     * activity's web app.
     */
    public static class ShortcutDialogFragment extends BaseDialogFragment {
        @Override
        public void onDestroy() {
            super.onDestroy();

            final Activity activity = getActivity();
            if (activity != null && !activity.isChangingConfigurations()) {
                activity.finish();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final WebAppManager.WebAppEntry webApp;
            final androidx.fragment.app.FragmentActivity activity = getActivity();

            // The web app is read from the host activity's field. Any other host, or a null entry,
            // finishes the activity and falls back to the base dialog.
            if (activity instanceof ShortcutDialogActivity) {
                webApp = ((ShortcutDialogActivity)activity).webApp;
            } else {
                webApp = null;
            }

            if (webApp == null) {
                if (activity != null) {
                    activity.finish();
                }
                return super.onCreateDialog(savedInstanceState);
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, ActivityUtils.DEFAULT_THEME);
            builder.setIcon(DrawableHelper.getTintedDrawable(activity, DrawableIds.dialogIcon, DimenIds.dialogIconSize, ColorIds.dialogIconTint));
            builder.setTitle(StringIds.shortcutDialogTitle);

            final SpannableStringBuilder message = new SpannableStringBuilder(activity.getString(StringIds.shortcutDialogMessage));
            // The web app's label replaces %s in the message and is drawn in the highlight color.
            StringUtils.replacePlaceholder(message, "%s", webApp.config.getLabel(activity), new ForegroundColorSpan(ContextCompat.getColor(activity, ColorIds.highlightColor)));
            builder.setMessage(message);

            builder.setNegativeButton(StringIds.dialogNegativeButton, new NegativeClickListener());
            // The positive listener gets both the entry and the activity it needs to create the
            // shortcut.
            builder.setPositiveButton(StringIds.dialogPositiveButton, new PositiveClickListener(webApp, activity));
            return builder.create();
        }

        public static void onPositiveClicked(WebAppManager.WebAppEntry webApp, Activity activity, DialogInterface dialog, int which) {
            createShortcutIfMissing(webApp, activity, dialog, which);
        }

        public static void onNegativeClicked(DialogInterface dialog, int which) {
            dismissDialog(dialog, which);
        }


        private static void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }

        /**
         * Checks again before creating, so a shortcut added after the dialog opened is not made
         * twice. returnHome false keeps the user on the current screen, and the dialog is
         * dismissed in every case.
         */
        private static void createShortcutIfMissing(WebAppManager.WebAppEntry webApp, Activity activity,
                                                    DialogInterface dialog, int which) {
            if (BitUtils.isApiAvailable() && !hasWebAppShortcut(webApp.config)) {
                createWebAppShortcut(activity, webApp.config, "DIALOG", false);
            }
            dialog.dismiss();
        }

    }

    /**
     * Host for the shortcut dialog, started with the package name extra by WebViewEventReceiver.
     */
    public static class ShortcutDialogActivity extends BaseActivity {
        private WebAppManager.WebAppEntry webApp;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            final Intent intent = getIntent();

            if (intent != null) {
                final String packageName = intent.getStringExtra("extra.package.name");
                // A name that does not normalize, or a key with no entry, leaves webApp null, and
                // the activity finishes without any UI.
                final String key = UrlUtils.normalizeKey(packageName);
                if (key != null) {
                    webApp = (WebAppManager.WebAppEntry) WebAppManager.getInstance().getApps().get(key);
                }
            }

            if (webApp == null) {
                finish();
                return;
            }

            // The tag check stops a second dialog being added when the activity is recreated and
            // the fragment manager has already restored the first.
            if (getSupportFragmentManager().findFragmentByTag("ShortcutDialogFragment") == null) {
                final WebAppUtils.ShortcutDialogFragment fragment = new ShortcutDialogFragment();
                fragment.showDialog(getSupportFragmentManager(), "ShortcutDialogFragment");
            }
        }

        @Override
        protected void onStart() {
            super.onStart();
            // Reports visibility to the activity tracker in step with onStart and onStop.
            ActivityTracker.getInstance(this).onStarted();
        }

        @Override
        protected void onStop() {
            super.onStop();
            ActivityTracker.getInstance(this).onStopped();
        }

        /**
         * The transition is removed after every finish, including the one the dialog's onDestroy
         * triggers.
         */
        @Override
        public void finish() {
            super.finish();
            UiUtils.removeActivityTransition(this);
        }
    }

    /**
     * Handles only the InstallShortcut command. It pins the shortcut with returnHome true, so on
     * the legacy path the home screen follows.
     */
    public static class WebViewCommandReceiver extends BaseReceiver {
        @Override
        public void handleIntent(Context context, Intent intent) {
            final WebViewActivity.WebViewCommand command = WebViewActivity.WebViewCommand.fromIntent(intent);
            if (command == WebViewActivity.WebViewCommand.InstallShortcut) {
                final String packageName = intent.getStringExtra("extra.package.name");
                final String key = UrlUtils.normalizeKey(packageName);
                if (key != null) {
                    final WebAppManager.WebAppEntry webApp = (WebAppManager.WebAppEntry) WebAppManager.getInstance().getApps().get(key);
                    if (webApp != null && BitUtils.isApiAvailable()) {
                        createWebAppShortcut(context, webApp.config, "WEBVIEW", true);
                    }
                }
            }
        }
    }

    public static class WebViewEventReceiver extends BaseReceiver {

        /**
         * Only main sessions of web apps update state, badges and the app notification.
         */
        private void updateWebAppState(Context context, WebViewActivity.WebViewSession session, String packageName) {
            if (session.isMain()) {
                final AppManager appManager = AppManager.getInstance(context);
                final AppManager.AppInfo appInfo = appManager.findAppByPackage(packageName, 0);
                if (appInfo != null && appInfo.isWebApp()) {
                    final WebAppManager.WebAppEntry webAppEntry = appInfo.getWebAppEntry();
                    if (webAppEntry != null) {
                        // Sets the web state, marks the app as used for badges and dismisses its
                        // pending app notification, in that order.
                        WebAppManager.getInstance().setWebState(appInfo);
                        WebAppBadges.getInstance().markWebAppUsed(webAppEntry);
                        UltraAppOverlayActivity.dismissAppNotification(webAppEntry);
                    }
                }
            }
        }

        @Override
        public void handleIntent(Context context, Intent intent) {
            // A broadcast without a session, without a lifecycle event, or with a package name
            // that does not normalize is ignored.
            final WebViewActivity.WebViewSession session = WebViewActivity.WebViewSession.fromIntent(intent, null);
            final WebViewActivity.LifecycleEvent lifecycleEvent = WebViewActivity.LifecycleEvent.fromIntent(intent);
            final String packageName = intent.getStringExtra("extra.package.name");
            final String normalizedKey = UrlUtils.normalizeKey(packageName);

            if (session != null && lifecycleEvent != null && normalizedKey != null) {
                switch (lifecycleEvent) {
                    // CREATE of a main session also counts one launch toward the site's global
                    // icon.
                    case CREATE: {
                        updateWebAppState(context, session, packageName);
                        if (session.isMain()) {
                            countGlobalIconLaunch(context, normalizedKey);
                        }
                        break;
                    }
                    // Only start-page loads in main sessions count toward the shortcut dialog.
                    case START_PAGE_LOADED: {
                        if (session.isMain()) {
                            countStartPageLoad(context, normalizedKey);
                        }
                        break;
                    }
                    case RESUME: {
                        updateWebAppState(context, session, packageName);
                        // RESUME passes false and PAUSE passes true for the same key.
                        WebAppManager.setActiveWebApp(normalizedKey, false);

                        // For monitorable apps with background limiting on, rule set 1 gets an
                        // empty set here, and PAUSE resets it.
                        if (UrlUtils.isMonitorable(normalizedKey)
                                && SettingsFacade.getSettings().freeBasicsLimitBg.getValue()) {
                            final WebWhitelistManager whitelistManager = WebWhitelistManager.getOrCreate(context);
                            whitelistManager.setRuleSets(1, new HashSet<>(), null);
                        }

                        // Main and external sessions are recorded and sent as separate cards and
                        // events.
                        UiTracker.getInstance().recordShown(session.isMain()
                                ? UiTracker.TrackedCard.WEBVIEW_MAIN
                                : UiTracker.TrackedCard.WEBVIEW_EXTERNAL);

                        Analytics.newEvent(session.isMain() ? AnalyticsEvent.WEB_APP_RESUME_MAIN : AnalyticsEvent.WEB_APP_RESUME_EXTERNAL).send();
                        break;
                    }
                    case PAUSE: {
                        WebAppManager.setActiveWebApp(normalizedKey, true);
                        if (UrlUtils.isMonitorable(normalizedKey)
                                && SettingsFacade.getSettings().freeBasicsLimitBg.getValue()) {
                            final WebWhitelistManager whitelistManager = WebWhitelistManager.getOrCreate(context);
                            whitelistManager.resetRule(1);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        /**
         * Counts start-page loads per package until the threshold is reached, then stores -1 so
         * counting stops for good, and posts the dialog. Example: threshold 3, stored 2, writes 3;
         * 3 >= 3, so it writes -1 and shows the dialog, and later loads see -1 and skip. A
         * threshold of zero or less, an unknown or unavailable app, an unavailable API or an
         * existing shortcut ends it before any count.
         */
        private void countStartPageLoad(Context context, String packageName) {
            final int threshold = AdTiming.getPageLoadThreshold();
            if (threshold <= 0) {
                return;
            }

            final WebAppManager.WebAppEntry webApp = (WebAppManager.WebAppEntry) WebAppManager.getInstance().getApps().get(packageName);
            if (webApp == null || webApp.config.isUnavailable()) {
                return;
            }

            if (!BitUtils.isApiAvailable()) {
                return;
            }

            if (hasWebAppShortcut(webApp.config)) {
                return;
            }

            final AppSettings.LongPref pref = getShortcutDialogPref(webApp.config);
            final long count = pref.getValue();
            if (count >= 0) {
                pref.setValue(count + 1);
                if (count + 1 >= threshold) {
                    pref.setValue(-1L);
                    showShortcutDialogDelayed(context, webApp);
                }
            }
        }

        /**
         * Kept apart from the shortcut flag preference; the default of 0 starts counting from
         * zero.
         */
        private static AppSettings.LongPref getShortcutDialogPref(UrlUtils launcherUrl) {
            return SettingsFacade.getSettings().getLongPref("PREF_WEB_APP_SHORTCUT_DIALOG_" + launcherUrl.packageName, 0L);
        }

        /**
         * NEW_TASK lets a receiver or other non-activity context start it; any Throwable from
         * starting is swallowed, so a failed start never escapes.
         */
        private static void startShortcutDialogActivity(Context context, WebAppManager.WebAppEntry webApp) {
            final Intent intent = new Intent(context, ShortcutDialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("extra.package.name", webApp.config.getPackageName());

            try {
                context.startActivity(intent);
            } catch (Throwable ignored) {
            }
        }

        private static void showShortcutDialogDelayed(Context context, WebAppManager.WebAppEntry webApp) {
            // Posts a ShortcutDialogRunnable to the main thread handler with a delay of 2000 ms,
            // that is 2 seconds.
            MainThread.getInstance().getHandler().postDelayed(new ShortcutDialogRunnable(context, webApp), 2000L);
        }

        public static void showShortcutDialog(Context context, WebAppManager.WebAppEntry webApp) {
            startShortcutDialogActivity(context, webApp);
        }

        /**
         * Uses the same counting scheme as countStartPageLoad, but only for popular sites, with
         * the global icon as the result. Counting runs only while the icon is off, and reaching
         * the threshold writes -1 and enables it. Example: threshold 5, stored 4, so 5 >= 5 writes
         * -1 and turns the icon on. A threshold of zero or less turns an enabled icon off and
         * resets the count to 0, as resetGlobalIcons does.
         */
        private void countGlobalIconLaunch(Context context, String key) {
            final PopularSite popularSite = PopularSite.fromKey(key);
            if (popularSite == null) {
                return;
            }

            final AppSettings.LongPref pref = SettingsFacade.getSettings().getLongPref("PREF_WEB_APP_GLOBAL_ICON_" + key, 0L);
            final int iconThreshold = popularSite.getIconThreshold();
            if (iconThreshold > 0) {
                // Increase count if global icon disabled
                if (!Clock.isGlobalIconEnabled(context, popularSite.iconActivity)) {
                    final long count = pref.getValue();
                    if (count >= 0) {
                        pref.setValue(count + 1);
                        if (count + 1 >= iconThreshold) {
                            pref.setValue(-1);
                            Clock.setGlobalIconEnabled(context, popularSite.iconActivity, true);
                        }
                    }
                }
            } else {
                if (Clock.isGlobalIconEnabled(context, popularSite.iconActivity)) {
                    // Reset count and disable global icon
                    pref.setValue(0);
                    Clock.setGlobalIconEnabled(context, popularSite.iconActivity, false);
                }
            }
        }

    }

    /**
     * Include or exclude list over package ids. The factories return null for an empty or null
     * list, and allows treats null as accept-all, so an empty include list and an empty exclude
     * list both let everything through. Duplicate names collapse in the set.
     */
    public static class PackageFilter {
        private final Set<String> packages = new HashSet<>();
        private final boolean exclude;

        private PackageFilter(boolean exclude, String... packageNames) {
            this.exclude = exclude;
            // A null array is tolerated here, though the factories never pass one.
            if (packageNames != null) {
                Collections.addAll(packages, packageNames);
            }
        }

        public static PackageFilter including(String... packageNames) {
            return packageNames != null && packageNames.length > 0 ? new PackageFilter(false, packageNames) : null;
        }

        public static PackageFilter excluding(String... packageNames) {
            return packageNames != null && packageNames.length > 0 ? new PackageFilter(true, packageNames) : null;
        }

        public boolean accepts(String packageName) {
            return exclude ? !packages.contains(packageName) : packages.contains(packageName);
        }

        public static boolean allows(PackageFilter filter, String packageName) {
            return filter == null || filter.accepts(packageName);
        }
    }

    /**
     * Walks every app of the SparseArray by index, which follows ascending key order, and keeps
     * those whose web app entry needs install and is not hidden. The filter is tested against the
     * config's packageId, and the list is returned unsorted.
     */
    public static List getFilteredWebApps(Context context, PackageFilter filter) {
        final List all = new ArrayList<AppManager.AppInfo>();
        final AppManager appManager = AppManager.getInstance(context);
        final SparseArray allApps = appManager.getAllApps();

        for (int i = 0; i < allApps.size(); i++) {
            final AppManager.AppInfo appInfo = (AppManager.AppInfo) allApps.valueAt(i);
            final WebAppManager.WebAppEntry webApp = appInfo.getWebAppEntry();
            if (webApp != null && webApp.needsInstall() && !webApp.config.isHidden() && PackageFilter.allows(filter, webApp.config.packageId)) {
                all.add(appInfo);
            }
        }

        return all;
    }

    /**
     * Recency comes first. The arguments go to Clock.compare in swapped order, used2 then used1,
     * which reverses the order that compareByDataAscending gives its ranks. Equal lastUsed values,
     * or a null entry on either side, fall through to the label comparison.
     */
    private static int compareByDataDescending(AppManager.AppInfo app1, AppManager.AppInfo app2) {
        WebAppManager.WebAppEntry entry1 = app1.getWebAppEntry();
        WebAppManager.WebAppEntry entry2 = app2.getWebAppEntry();

        if (entry1 != null && entry2 != null) {
            long used1 = entry1.lastUsed;
            long used2 = entry2.lastUsed;

            if (used1 != used2) {
                return Clock.compare(used2, used1);
            }
        }

        // Apps without an entry are ordered among the others by label only; equal labels, ignoring
        // case, are then ordered by uid.
        int comparison = app1.getLabel().compareToIgnoreCase(app2.getLabel());
        if (comparison == 0) {
            comparison = Clock.compare(app1.getUid(), app2.getUid());
        }

        return comparison;
    }

    /**
     * Lowest rank first, with the same label and uid tie-breaks as the descending comparator; a
     * null entry on either side skips the rank.
     */
    private static int compareByDataAscending(AppManager.AppInfo app1, AppManager.AppInfo app2) {
        WebAppManager.WebAppEntry entry1 = app1.getWebAppEntry();
        WebAppManager.WebAppEntry entry2 = app2.getWebAppEntry();

        if (entry1 != null && entry2 != null) {
            int rank1 = entry1.config.rank;
            int rank2 = entry2.config.rank;

            if (rank1 != rank2) {
                return Clock.compare(rank1, rank2);
            }
        }

        int comparison = app1.getLabel().compareToIgnoreCase(app2.getLabel());
        if (comparison == 0) {
            comparison = Clock.compare(app1.getUid(), app2.getUid());
        }

        return comparison;
    }

    /**
     * Trampoline for external urls: reads the config bundle, url and new-task flag from the
     * intent, hands them to startExternalWebApp and finishes whatever happened.
     */
    public static class WebAppExtLauncherActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            final Intent intent = getIntent();
            if (intent != null) {
                final Bundle config = BundleHelper.readBundle(intent);
                final String url = intent.getStringExtra("extra.url");
                final boolean newTask = intent.getBooleanExtra("extra.new.task", false);
                startExternalWebApp(this, config, url, newTask);
            }

            finish();
        }
    }

    /**
     * Sends a web view command on to a native screen, or back into a web app for OpenUrl, and
     * finishes at once; an unknown command or a missing intent just finishes.
     */
    public static class UiLauncherActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            final Intent intent = getIntent();
            if (intent != null) {
                final WebViewActivity.WebViewCommand command = WebViewActivity.WebViewCommand.fromIntent(intent);

                if (command == WebViewActivity.WebViewCommand.OpenTodayDetails) {
                    handleOpenTodayDetails(intent);
                } else if (command == WebViewActivity.WebViewCommand.OpenPrivacyProtection) {
                    final Intent pprIntent = BoostNotificationManager.getActionIntent19(this);
                    ActivityUtils.startActivityWithEnterTransition(this, pprIntent);
                } else if (command == WebViewActivity.WebViewCommand.OpenMaxHome) {
                    final Intent maxHomeIntent = BoostNotificationManager.getMainIntent(this, false);
                    ActivityUtils.startActivityWithEnterTransition(this, maxHomeIntent);
                } else if (command == WebViewActivity.WebViewCommand.OpenUrl) {
                    final String packageName = intent.getStringExtra("extra.package.name");
                    final String url = intent.getStringExtra("extra.url");
                    // OpenUrl needs both a package and a url, and always starts with newTask true,
                    // which also animates.
                    if (!StringUtils.isEmpty(packageName) && !StringUtils.isEmpty(url)) {
                        startWebApp(this, packageName, url, true);
                    }
                }
            }

            finish();
        }

        private void handleOpenTodayDetails(Intent intent) {
            final WebViewActivity.TimelineSource timelineSource = WebViewActivity.TimelineSource.fromIntent(intent, WebViewActivity.TimelineSource.Wifi);
            // Starts at -3 and stays there when there is no package name or no matching app: then
            // there are no details to open. The details screen takes the app's id.
            int uid = -3;
            final String packageName = intent.getStringExtra("extra.package.name");
            final AppManager.AppInfo appInfo = packageName != null ? AppManager.getInstance(this).findAppByPackage(packageName, 0) : null;
            if (appInfo != null) {
                uid = appInfo.getId();
            }
            if (!AppManager.isValidUid(uid)) {
                return;
            }

            // A mobile timeline shows mobile data. Any other source shows wifi, including the Wifi
            // value passed as the default to fromIntent.
            final DataMode dataMode = timelineSource.isMobile() ? DataMode.Mobile : DataMode.Wifi;
            final String normalizedKey = UrlUtils.normalizeKey(packageName);
            final StatsDisplayUtils.DisplayVariant displayVariant;
            // Savings is shown unless the package normalizes to a key whose web app is not
            // enabled; then the wasted-data view is used.
            if (normalizedKey == null || WebAppManager.isEnabled(normalizedKey)) {
                displayVariant = StatsDisplayUtils.DisplayVariant.SAVINGS;
            } else {
                displayVariant = StatsDisplayUtils.DisplayVariant.WASTED_DATA;
            }
            final AdManager.AdSource adSource;
            // In separate-process mode the ad source follows the affinity chosen for the web app;
            // otherwise the fixed main-process timeline source is used.
            if (normalizedKey != null && WebAppUtils.isWebAppsEnabled()) {
                adSource = WebAppManager.getInstance().chooseWebApp(normalizedKey).getAdSource();
            } else {
                adSource = AdManager.AdSource.UltraAppTimelineMainProcess;
            }
            // Opens the app's details for the period starting at the start of today, with values
            // shown in bytes.
            AppDetailsActivity.launchWithAdPlacement(this,
                    dataMode,
                    displayVariant,
                    StatsDisplayUtils.DisplayFormat.BYTES,
                    uid,
                    TimeSpan.startOfToday(),
                    true,
                    adSource);
        }
    }
}
