/*
 * Drives the v2 screens under Robolectric. Each test builds an activity, often from the intent
 * that a previous screen or a static launcher queued. It then clicks its views and checks the next
 * started intent, the finishing flag, or the shared singletons it changed (settings, Autopilot,
 * VIP prefs, first-connection state). Static install() registers a fake launchable app with the
 * shadow package manager and pushes a package-added broadcast into AppManager, so the app lists,
 * savings and launcher screens have rows; CardsRegistryTest reuses it. Two tests swap in a
 * server-backed application via @Config and wait on it with ServerApplication.waitFor.
 */
package com.opera.max.ui.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.opera.max.ServerApplication;
import com.opera.max.global.R;
import com.opera.max.ui.dashboard.MainActivity;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.v2.cards.LauncherCard;
import com.opera.max.ui.v2.debug.NativeVPNDebugActivity;
import com.opera.max.ui.v2.dialogs.DialogDeviceBlockedActivity;
import com.opera.max.web.AppManager;
import com.opera.max.web.AppManagerTest;
import com.opera.max.web.Autopilot;
import com.opera.max.web.FirstConnectionManager;
import com.opera.max.web.VipPrefs;
import com.opera.max.web.VpnStateManager;
import com.opera.max.webapps.WebAppUtils;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The screens of ui.v2 open as their callers start them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void screensOpen() {
        // Four screens that need no extras or earlier state are simply opened; a screen that
        // finishes itself during setup fails with its class name as the message.
        for (Class<? extends Activity> type : java.util.Arrays.asList(AutopilotPickerActivity.class,
                FbOverlayActivity.class, FeedbackAppListActivity.class, FeedbackExperienceActivity.class)) {
            Activity activity = Robolectric.buildActivity(type).setup().get();
            assertFalse(type.getName(), activity.isFinishing());
        }
    }

    @Test
    public void nativeVpnDebugEnablesEveryFlag() {
        NativeVPNDebugActivity activity = Robolectric.buildActivity(NativeVPNDebugActivity.class).setup().get();
        // Enable all is expected to tick every flag box; the test samples the HTTP box here and
        // the socket box on a second, freshly built screen.
        activity.findViewById(R.id.debug_native_vpn_enable_all).performClick();
        assertTrue(((CheckBox) activity.findViewById(R.id.debug_native_vpn_http)).isChecked());
        // The flags are saved: a new screen loads them checked.
        NativeVPNDebugActivity again = Robolectric.buildActivity(NativeVPNDebugActivity.class).setup().get();
        // Reading a different box from the one checked before shows that the whole set was stored,
        // not only one flag.
        assertTrue(((CheckBox) again.findViewById(R.id.debug_native_vpn_socket)).isChecked());
    }

    /** Installs an app with a launcher screen and waits for the app list to hold it. */
    public static AppManager.AppInfo install(String packageName, String label) throws InterruptedException {
        // Builds the package by hand: the same packageName on PackageInfo and ApplicationInfo, a
        // label the lists show, the INTERNET permission, and a uid derived from the name, so
        // repeated installs of one package get the same uid.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The abs of hashCode % 1000 lies in 0..999, so the uid falls in 10100..11099; for
        // example, a hash leaving remainder -37 gives uid 10137.
        info.applicationInfo.uid = 10100 + Math.abs(packageName.hashCode() % 1000);
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = new String[]{android.Manifest.permission.INTERNET};
        shadowOf(app.getPackageManager()).installPackage(info);
        // A Main activity with a MAIN/LAUNCHER filter lets the package answer launcher queries
        // made to the shadow package manager.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // Hands the package-added intent straight to AppManager's receiver, then blocks in
        // awaitApp until the app list holds the package; that AppInfo is the result.
        new AppManager.PackageUpdatesReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        return AppManagerTest.awaitApp(packageName, true);
    }

    /** The Facebook overlay's Try opens the Facebook web app's splash. */
    @Test
    public void fbOverlayTryOpensTheFacebookWebApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The flag is set before launch(); the intent that launch() then starts is taken from the
        // application's started-activity queue and used to build the overlay.
        com.opera.max.ui.dashboard.SettingsFacade.getSettings().setSetting(com.opera.max.ui.dashboard.AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, true);
        FbOverlayActivity.launch();
        FbOverlayActivity overlay = Robolectric.buildActivity(FbOverlayActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The overlay's button starts the web-app launcher; building that launcher from its intent
        // lets it start the splash that is read next.
        overlay.findViewById(R.id.button).performClick();
        Robolectric.buildActivity(WebAppUtils.WebAppLauncherActivity.class, shadowOf(overlay).getNextStartedActivity()).setup();
        Intent splash = shadowOf(app).getNextStartedActivity();
        // The splash learns which web app to open from its package-name extra, here facebook.
        assertEquals("facebook", splash.getStringExtra("extra.package.name"));
        // The splash class is known only from the intent's component, so it is loaded by name with
        // an unchecked cast; only create() runs, and the splash must not finish there.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(splash.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(type, splash).create().get().isFinishing());
    }

    /** The feedback report, opened from the about screen, names each box and what was ticked. */
    @Test
    public void feedbackReportNamesWhatWasTicked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity about = Robolectric.buildActivity(com.opera.max.ui.dashboard.AboutActivity.class).setup().get();
        // About's send-feedback button starts the experience screen, which is built from that
        // queued intent so it receives whatever About put in it.
        about.findViewById(R.id.send_feedback).performClick();
        FeedbackExperienceActivity feedback = Robolectric.buildActivity(FeedbackExperienceActivity.class, shadowOf(about).getNextStartedActivity()).setup().get();
        ((CheckBox) feedback.findViewById(R.id.v2_feedback_experience_checkbox1)).setChecked(true);
        ((TextView) feedback.findViewById(R.id.v2_feedback_experience_comment)).setText("  pages stall on the train ");
        View send = feedback.findViewById(R.id.v2_feedback_experience_end_button);
        // Each round sleeps 50 ms of real time and then drains the main looper, so work done
        // elsewhere can post back; after 100 rounds, about five seconds, the loop gives up and the
        // asserts below run anyway.
        for (int i = 0; i < 100 && !send.isEnabled(); i++) { // until the device information is collected
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The device-information box must be visible and carry this label, checked against the
        // English string.
        CheckBox deviceInfo = feedback.findViewById(R.id.v2_feedback_experience_device_information_checkbox);
        assertTrue(deviceInfo.isShown());
        assertEquals("Attach device information", deviceInfo.getText().toString());
        // Send starts a wrapping intent, so the report text sits on the inner intent under
        // EXTRA_INTENT, not on the started intent itself.
        send.performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        String report = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Each box becomes one line, [x] when ticked and [ ] otherwise, in the screen's order;
        // only the first box was ticked above.
        assertTrue(report, report.startsWith("[x] Web pages load slowly\n[ ] The connection drops\n"));
        // The comment follows a blank line and is trimmed: the typed text with two leading spaces
        // yields "Comment: pages stall on the train".
        assertTrue(report, report.contains("\n\nComment: pages stall on the train"));
    }

    @Test
    public void splashScreenHandsItsIntentToTheMainScreen() {
        // An extra with the value 7, which the splash has no use for, shows whether the caller's
        // extras reach the main screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class).putExtra("extra.test", 7);
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, intent).setup();
        // Advancing the shadow clock two seconds lets the splash's delayed hand-over run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(7, next.getIntExtra("extra.test", 0));
        assertTrue(splash.get().isFinishing());
    }

    /** Leaving and coming back within the splash's second opens the main screen once. */
    @Test
    public void splashScreenPausedAndResumedOpensTheMainScreenOnce() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class);
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, intent).setup();
        // A pause and resume during the wait must not queue a second start of the main screen.
        splash.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        // Null here proves that the start found above was the only one.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void avgSavingsListsTheAppsThatSaveMost() throws InterruptedException {
        // These apps save 60% when no rate was measured or sent.
        install("com.google.android.youtube", "YouTube");
        install("com.google.android.apps.youtube.music", "Music");
        install("com.netflix.mediaclient", "Netflix");
        // Rows are read through the adapter's getView, not from laid-out children, so every row
        // counts, even ones off screen.
        ListView list = Robolectric.buildActivity(AvgSavingsActivity.class).setup().get().findViewById(R.id.v2_list);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.v2_widget_item_app_name);
            names.add(name.getText().toString());
        }
        // containsAll lets the list hold other apps too, and the set ignores a repeated row.
        assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("YouTube", "Music", "Netflix")));
    }

    @Test
    public void autopilotOverlayTurnsAutopilotOnAndOpensTheApp() throws InterruptedException {
        // The overlay is opened for an installed app, named by its package-name extra.
        AppManager.AppInfo youtube = install("com.google.android.youtube", "YouTube");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AutopilotOverlayActivity.class)
                .putExtra("extra.PACKAGE_NAME", "com.google.android.youtube");
        AutopilotOverlayActivity overlay = Robolectric.buildActivity(AutopilotOverlayActivity.class, intent).setup().get();
        assertTrue(((TextView) overlay.findViewById(R.id.message_a)).getText().toString().contains("60"));
        // Try puts the app under Autopilot by its AppInfo id, starts the app with an intent
        // carrying its package name, and closes the overlay.
        overlay.findViewById(R.id.tryIt).performClick();
        assertTrue(Autopilot.getInstance().isManaged(youtube.getId()));
        assertEquals("com.google.android.youtube", shadowOf(overlay).getNextStartedActivity().getStringExtra("extra.package.name"));
        assertTrue(overlay.isFinishing());
    }

    @Test
    public void launcherListsTheAppsThatSaveAndOpensOne() throws Exception {
        install("com.google.android.youtube", "YouTube");
        install("com.netflix.mediaclient", "Netflix");
        // The four header extras are resource ids for the title, message, icon and icon color;
        // with them, the header holds exactly one view.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .putExtra("EXTRA_HEADER_TITLE_ID", R.string.SS_SAVE_DATA_IN_THESE_APPS_HEADER)
                .putExtra("EXTRA_HEADER_MSG_ID", R.string.SS_TRY_THESE_APPS_FOR_GOOD_SAVINGS)
                .putExtra("EXTRA_HEADER_ICON_ID", R.drawable.ic_launch_white_24)
                .putExtra("EXTRA_HEADER_ICON_COLOR_ID", R.color.oneui_blue);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        ViewGroup header = launcher.findViewById(R.id.header);
        assertEquals(1, header.getChildCount());
        ListView list = launcher.findViewById(R.id.v2_list);
        // The row is found by label through each CardItem's web app, then clicked with a null view
        // and its position doubling as the id; the click starts that app's package and finishes
        // the launcher.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((LauncherCard.CardItem) list.getAdapter().getItem(i)).webApp.getLabel().equals("Netflix")) {
                list.performItemClick(null, i, i);
            }
        }
        assertEquals("com.netflix.mediaclient", shadowOf(launcher).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void autopilotIntroductionTakesTheTermsThenLaunchesTheNextScreen() {
        // A plain activity acts as the caller, so the intro's started intent can be read from its
        // shadow.
        Activity caller = Robolectric.setupActivity(Activity.class);
        AutopilotIntroductionActivity.FinishActions next = new AutopilotIntroductionActivity.FinishActions()
                .setNextIntent(new Intent(caller, MainActivity.class));
        // The first call starts the intro and returns true; once the intro is done, the same call
        // returns false, as checked at the end.
        assertTrue(AutopilotIntroductionActivity.startIfFirstRun(caller, next));
        AutopilotIntroductionActivity intro = Robolectric.buildActivity(AutopilotIntroductionActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        // OK on the first page records that the first run was shown; idling lets the next page,
        // with its two save options, come up.
        intro.findViewById(R.id.v2_introduction_button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SettingsFacade.isFirstRunShown());
        assertEquals(2, ((RadioGroup) intro.findViewById(R.id.radio_group)).getChildCount());
        // Skip leaves the intro and starts the next intent given in FinishActions, here the main
        // screen.
        intro.findViewById(R.id.v2_introduction_skip_button).performClick();
        assertTrue(intro.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        // The first-run flag set by OK now keeps the intro from starting again.
        assertFalse(AutopilotIntroductionActivity.startIfFirstRun(caller, next));
    }

    /** Choosing all apps (VIP) sets up the savings without turning Autopilot on. */
    @Test
    public void autopilotIntroductionsAllAppsChoiceLeavesAutopilotOff() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        AutopilotIntroductionActivity.startIfFirstRun(caller, new AutopilotIntroductionActivity.FinishActions()
                .setNextIntent(new Intent(caller, MainActivity.class)));
        AutopilotIntroductionActivity intro = Robolectric.buildActivity(AutopilotIntroductionActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        intro.findViewById(R.id.v2_introduction_button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the VIP option and then pressing OK twice, the second press turning savings on,
        // reaches the VPN preparation step.
        intro.findViewById(AutopilotIntroductionActivity.HowToSaveFragment.ID_VIP_OPTION).performClick();
        intro.findViewById(R.id.v2_introduction_button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        intro.findViewById(R.id.v2_introduction_button_ok).performClick(); // turn on savings
        intro.onPrepareResult(true); // the system's VPN approval
        // VIP savings and Autopilot are separate switches, and this path must turn on only the
        // first.
        assertTrue(intro.isFinishing());
        assertTrue(VipPrefs.getInstance().isEnabled());
        assertFalse(Autopilot.getInstance().isEnabled());
    }

    /** A device that the server blocked is told so each time the first-run screen opens. */
    @Test
    @Config(application = ServerApplication.BlockedDevice.class)
    public void firstRunScreenTellsABlockedDeviceAgainLater() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        // Each pass must launch the first-run screen again and end in the blocked-device dialog.
        for (int i = 0; i < 2; i++) {
            // launchIfNeeded returns true on both passes, so being blocked does not count as a
            // finished first run.
            assertTrue(FirstRunScreen.launchIfNeeded(caller, null));
            FirstRunScreen screen = Robolectric.buildActivity(FirstRunScreen.class, shadowOf(caller).getNextStartedActivity()).setup().get();
            // waitFor must report true, meaning the screen closed itself after hearing from the
            // server.
            assertTrue(ServerApplication.waitFor(screen::isFinishing));
            assertEquals(DialogDeviceBlockedActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            // Two minutes of shadow clock pass before the next pass, so the second opening happens
            // later than the first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        }
    }

    @Test
    @Config(application = ServerApplication.class)
    public void firstRunScreenWaitsForTheServerThenOpensTheApp() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        // The extras bundle passed to launchIfNeeded must reach the main screen, which is checked
        // at the end by its value 7.
        Bundle extras = new Bundle();
        extras.putInt("extra.test", 7);
        assertTrue(FirstRunScreen.launchIfNeeded(caller, extras));
        FirstRunScreen screen = Robolectric.buildActivity(FirstRunScreen.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        // Before the server answers, the title reads as connecting.
        assertEquals(caller.getString(R.string.v2_first_run_screen_title_connecting),
                ((TextView) screen.findViewById(R.id.v2_first_screen_title)).getText().toString());
        assertTrue(ServerApplication.waitFor(screen::isFinishing));
        // Closing comes only after the first connection is complete; then the main screen is
        // started with the caller's extras.
        assertTrue(FirstConnectionManager.getInstance().isFirstConnectionDone());
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(7, main.getIntExtra("extra.test", 0));
    }

    @Test
    public void ipv6WarningClosesOnceTheUserKeepsIPv6On() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        LinkProperties properties = new LinkProperties();
        // An IPv6 address on the active network, with the VPN service bound and its controller
        // enabled, is the state in which the warning is expected to stay open.
        properties.addLinkAddress(new LinkAddress("2001:db8::5/64"));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), properties);
        VpnStateManager vpn = VpnStateManager.getInstance(app);
        vpn.getServiceState().onBound();
        vpn.getController().setEnabled(true);

        IPv6DialogActivity warning = Robolectric.buildActivity(IPv6DialogActivity.class).setup().get();
        assertFalse(warning.isFinishing());
        // Choosing to keep IPv6 on closes the warning.
        warning.findViewById(R.id.v2_vpn_not_supported_keep_ipv6_on).performClick();
        assertTrue(warning.isFinishing());
    }

    /** An app ticked in the feedback's app list comes back under the id by which the report finds it. */
    @Test
    public void feedbackAppListReturnsTheTickedApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Installs Chat with uid 10123, the number the result later maps back to the package.
        AppManagerTest.install("com.example.chat", "Chat", 10123);
        FeedbackAppListActivity list = Robolectric.buildActivity(FeedbackAppListActivity.class, new Intent(app, FeedbackAppListActivity.class)).setup().get();
        ListView apps = list.findViewById(R.id.v2_feedback_applistview);
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            if (((AppManager.AppInfo) apps.getAdapter().getItem(i)).getLabel().equals("Chat")) {
                // Clicking the row view returned by getView is how an app gets ticked here.
                apps.getAdapter().getView(i, null, apps).performClick();
            }
        }
        list.findViewById(R.id.v2_feedback_applist_button).performClick();
        // Ticked apps come back as uids in an int array inside the EXTRA_PARAMS bundle; the first
        // entry is read because only Chat was ticked.
        int[] ticked = shadowOf(list).getResultIntent().getBundleExtra(FeedbackAppListActivity.EXTRA_PARAMS)
                .getIntArray(FeedbackAppListActivity.KEY_CHECKED_APPS);
        // The uid resolves back to the package through AppManager, which is how the report finds
        // the app.
        assertEquals("com.example.chat", AppManager.getInstance(app).getAppByUid(ticked[0]).getPackageName());
    }

    /** A preinstalled app that the user starts from the launcher can be ticked in the feedback's app list. */
    @Test
    public void feedbackAppListOffersAPreinstalledApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.browser";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = 10124;
        // FLAG_SYSTEM marks the app as preinstalled; install() sets no flags, so its steps are
        // repeated here by hand.
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        info.applicationInfo.nonLocalizedLabel = "Browser";
        info.requestedPermissions = new String[]{android.Manifest.permission.INTERNET};
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        new AppManager.PackageUpdatesReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName)));
        // AppManager must see the flag and report a system app, or the list check below would
        // prove nothing about preinstalled apps.
        assertTrue(AppManagerTest.awaitApp(info.packageName, true).isSystemApp());

        FeedbackAppListActivity list = Robolectric.buildActivity(FeedbackAppListActivity.class, new Intent(app, FeedbackAppListActivity.class)).setup().get();
        ListView apps = list.findViewById(R.id.v2_feedback_applistview);
        Set<String> labels = new HashSet<>();
        // Labels are read from the adapter's items, so apps off screen count too.
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            labels.add(((AppManager.AppInfo) apps.getAdapter().getItem(i)).getLabel());
        }
        assertTrue(labels.contains("Browser"));
    }
}
