/*
 * Exercises the screens reached from the home screen. Rows are written straight into the usage
 * database through UsageDatabase, test apps are installed with AppManagerTest.install, and each
 * screen is opened with its own static launcher before its text is read. openNext turns the last
 * intent a host started into a built activity. settle lets queued WebUsageManager work and the
 * main looper finish, so usage queries have answered before assertions. Byte counts use MB of 2^20
 * bytes, and each expected figure is a sum or difference of the stored values.
 */
package com.opera.max.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.opera.max.ads.AdManager;
import com.opera.max.global.R;
import com.opera.max.ui.v2.FeedbackExperienceActivity;
import com.opera.max.ui.v2.cards.PrivacyStatsAdapter;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppManagerTest;
import com.opera.max.web.WebUsageManager;
import com.opera.max.web.WebUsageManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.stats.UsageDatabase;

/**
 * The screens that the home screen opens, each through its own launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    /**
     * Takes the next intent the activity started, loads the class its component names and runs it
     * through setup. Because the cast is unchecked, a mismatch between T and the started class
     * shows up only as a ClassCastException where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T openNext(Activity from) throws Exception {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * A fresh plain activity for each call, so its queue holds only the starts that the calling
     * test makes.
     */
    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * One MiB, 1048576 bytes, so 10 * MB is shown as 10 MB.
     */
    private static final long MB = 1L << 20;

    /** A row written into the app's usage store. */
    private static void store(String sql, Object... values) {
        // Opens a helper for each row and closes the database afterwards, so each insert is
        // written before any screen queries it.
        SQLiteDatabase db = new UsageDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL(sql, values);
        db.close();
    }

    /** Mobile traffic of the app in the hour from time, through savings: received of original, and sent. */
    private static void storeSavedUsage(int appId, long time, long received, long original, long sent) {
        // fu_time and lu_time fall one second and one minute after time. The saved amount shown is
        // original minus received, so 40 MB received of 100 MB original saves 60 MB.
        store("INSERT INTO traffic_compressed (appid,time,fu_time,lu_time,carrier,roaming,fg,covert_state,received,original,sent)"
                + " VALUES (?,?,?,?,1,1,1,0,?,?,?)", appId, time, time + 1000, time + 60000, received, original, sent);
    }

    /** Mobile traffic of the app in the hour from time, without savings. */
    private static void storeUnsavedUsage(int appId, long time, long received, long sent) {
        // Unlike the saved table, this one has no original column, and savings is written as 0.
        store("INSERT INTO traffic_uncompressed (appid,time,fu_time,lu_time,carrier,roaming,fg,covert_state,savings,received,sent)"
                + " VALUES (?,?,?,?,1,1,1,0,0,?,?)", appId, time, time + 1000, time + 60000, received, sent);
    }

    private static long thisHour() {
        long now = System.currentTimeMillis();
        // now % 3600000 is the time past the whole hour, so 10:25:30 rounds down to 10:00:00. The
        // result is clamped to today's start, so a stored row never lands in yesterday.
        return Math.max(now - now % 3600000L, TimeSpan.today().getStart());
    }

    /** The usage queries that the screen started have answered. */
    private static void settle() {
        // An empty task run through WebUsageManager.execute serves as a barrier behind the queries
        // already queued, and idling then delivers their results to the screen.
        WebUsageManager.getInstance(RuntimeEnvironment.getApplication()).execute(() -> { }, true);
        ShadowLooper.idleMainLooper();
    }

    private static String title(Activity activity) {
        // Works only for AppCompatActivity screens that have a support action bar. String.valueOf
        // turns a null title into the text null.
        return String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle());
    }

    /**
     * contentEquals compares the characters of any CharSequence, so styled text also matches. The
     * search covers the whole tree depth-first.
     */
    public static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The device has mobile data: the bottom bar's mobile item opens the mobile pages. */
    private static void telephony() {
        // Turning the telephony feature on is what puts the mobile item in the bottom bar.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
    }

    /** The user opens the page with its bottom bar or drawer item and taps the scan card that it shows. */
    private static Activity scanFromPage(MainActivity main, int navId, int cardId) throws Exception {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // An item that is not shown is taken to be in the drawer. The drawer is opened without
        // animation and given a second to settle before the click.
        boolean inDrawer = !main.findViewById(navId).isShown();
        if (inDrawer) {
            drawer.openDrawer(Gravity.START, false);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        main.findViewById(navId).performClick();
        if (inDrawer) {
            // Closing the drawer again lets the page and its card be shown.
            drawer.closeDrawer(Gravity.START, false);
        }
        ShadowLooper.idleMainLooper();
        View card = main.findViewById(cardId);
        // The card must be visible on the chosen page before its action button is clicked, and the
        // report that the click starts is returned built.
        assertTrue(card.isShown());
        card.findViewById(R.id.scan_card_action).performClick();
        return openNext(main);
    }

    @Test
    public void eachPageScanCardOpensTheReportOfItsPage() throws Exception {
        telephony();
        MainActivity main = MainActivityTest.open(true);
        // Each page's scan card opens a report whose title is that page's turned-off text: mobile
        // from the bottom bar, Wi-Fi usage from the drawer, then privacy.
        assertEquals(main.getString(ResourceMapper.getStringId(PromoStringKey.v2_samsung_notification_mobile_savings_turned_off)),
                title(scanFromPage(main, R.id.nav_mobile, R.id.mobile_scan_card)));
        assertEquals(main.getString(R.string.v2_savings_mobile_turned_off_title), title(scanFromPage(main, R.id.drawer_wifi_usage, R.id.wifi_scan_card)));
        assertEquals(main.getString(FeatureFlags.getInstance().getPrivacyText(FeatureFlags.PrivacyAction.PrivacyOff)),
                title(scanFromPage(main, R.id.nav_privacy, R.id.privacy_scan_card)));

        // Without params the screen finishes in onCreate, and the system runs none of the later steps.
        Activity host = host();
        ReportActivity.start(host, null);
        Intent next = Shadows.shadowOf(host).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(ReportActivity.class, next).create().get().isFinishing());
    }

    @Test
    public void appsUsageCardOfTheMobilePagesListsTheStoredUsage() throws Exception {
        // The install returns an entry whose id the stored rows use as appid.
        int chat = AppManagerTest.install("com.example.chat", "Chat", 10102).getId();
        // 12 MB received plus 1 MB sent must show as 13 MB in the card.
        storeUnsavedUsage(chat, thisHour(), 12 * MB, MB);
        telephony();
        MainActivity main = MainActivityTest.open(true);
        // The mobile item is present because telephony() enabled the feature.
        main.findViewById(R.id.nav_mobile).performClick();
        // The user swipes from the timeline to the apps tab.
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        settle();
        View card = MainActivityTest.page(main).getView().findViewById(R.id.apps_usage_card);
        assertTrue(shows(card, "Chat"));
        assertTrue(shows(card, "13 MB"));
    }

    @Test
    public void homeAndReportAdPlacementsAskOnWifiAndTakeTheNoFillPath() throws Exception {
        // Wi-Fi is made the current network first, because the placements are expected to request
        // ads on it.
        WebUsageManagerTest.onNetwork(RuntimeEnvironment.getApplication(), ConnectivityManager.TYPE_WIFI);
        List<String> noFill = new ArrayList<>();
        for (AdManager.AdSource source : AdManager.AdSource.values()) {
            // A load that does not fill adds the name of its AdSource, so containsAll below checks
            // that every listed placement reported no fill.
            AdManager.getInstance(source).addCallback((manager, loaded) -> noFill.add(loaded ? "filled" : manager.getSource().name()));
        }
        S1.e_2.takeRequestsForTest();

        MainActivity main = MainActivityTest.open(true);
        scanFromPage(main, R.id.nav_privacy, R.id.privacy_scan_card);
        ShadowLooper.idleMainLooper();
        List<String> placements = Arrays.asList("HomeScreenCarousel1", "HomeScreenCarousel2",
                "HomeScreenCarousel3", "ResultScreenCarousel1", "ResultScreenCarousel2", "ResultScreenCarousel3", "BoostResult");
        // Passing the list as the message shows which sources reported when the check fails.
        assertTrue(noFill.toString(), noFill.containsAll(placements));
        // Each placement asked Google's native-ad loader, whose no fill came back through GoogleNativeAd.
        assertTrue(S1.e_2.takeRequestsForTest().containsAll(placements));
    }

    @Test
    public void privacyStatsShowTheHeaderAndCountsOfTheirMode() throws Exception {
        int video = AppManagerTest.install("com.example.video", "Video", 10101).getId();
        // 50 requests of the app protected on Wi-Fi
        store("INSERT INTO blocking (time,appid,blocking_type,blocking_count,carrier,fg) VALUES (?,?,1,50,2,1)", thisHour(), video);
        Activity host = host();
        // The month span covers the row stored for this hour, and the Wi-Fi data mode matches the
        // row written above.
        PrivacyStatsActivity.startForType(host, TimeSpan.thisMonth(), PrivacyStatsAdapter.Mode.TOP_ALL_PROTECTED, DataMode.Wifi, -1);
        PrivacyStatsActivity stats = openNext(host);
        // One second of idling lets the list load before its header and the count of 50 are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(stats.getString(R.string.top_protected_title), title(stats));
        assertTrue(shows(stats.getWindow().getDecorView(), stats.getString(R.string.top_all_protected_header)));
        assertTrue(shows(stats.getWindow().getDecorView(), "50 requests protected"));
    }

    @Test
    public void appDetailsHeaderShowsTheSavingsWithTheirUnit() throws Exception {
        int video = AppManagerTest.install("com.example.video", "Video", 10101).getId();
        // 40 MB received of 100 MB original gives the 60 MB saved that the summary card must show.
        storeSavedUsage(video, thisHour(), 40 * MB, 100 * MB, 5 * MB);
        Activity host = host();
        AppDetailsActivity.launch(host, DataMode.Mobile, StatsDisplayUtils.DisplayVariant.SAVINGS,
                StatsDisplayUtils.DisplayFormat.BYTES, video, TimeSpan.thisMonth().getStart(), false);
        AppDetailsActivity details = openNext(host);
        settle();
        View card = details.findViewById(R.id.savings_summary_card);
        assertEquals(details.getString(R.string.v2_data_saved), ((TextView) card.findViewById(R.id.summary_title)).getText().toString());
        assertEquals("60 MB", ((TextView) card.findViewById(R.id.value_text)).getText().toString());
    }

    @Test
    public void appDetailsOpenedAgainForAnotherAppShowThatApp() throws Exception {
        int video = AppManagerTest.install("com.example.video", "Video", 10101).getId();
        int chat = AppManagerTest.install("com.example.chat", "Chat", 10102).getId();
        storeSavedUsage(video, thisHour(), 40 * MB, 100 * MB, 5 * MB);
        // Chat used 10 MB received plus 1 MB sent, 11 MB in all, and saved 20 MB, so none of its
        // figures equals the video's 60 MB.
        storeSavedUsage(chat, thisHour(), 10 * MB, 30 * MB, MB);
        Activity host = host();
        AppDetailsActivity.launch(host, DataMode.Mobile, StatsDisplayUtils.DisplayVariant.SAVINGS,
                StatsDisplayUtils.DisplayFormat.BYTES, video, TimeSpan.thisMonth().getStart(), false);
        ActivityController<AppDetailsActivity> controller = Robolectric.buildActivity(AppDetailsActivity.class,
                Shadows.shadowOf(host).getNextStartedActivity()).setup();
        AppDetailsActivity details = controller.get();
        settle();
        // The running screen is asked for the details of another app: single top brings it the new intent.
        AppDetailsActivity.launch(details, DataMode.Mobile, StatsDisplayUtils.DisplayVariant.SAVINGS,
                StatsDisplayUtils.DisplayFormat.BYTES, chat, TimeSpan.thisMonth().getStart(), false);
        // newIntent hands the second start to the same controller, so the existing activity, not a
        // new one, must switch to the chat app.
        controller.newIntent(Shadows.shadowOf(details).getNextStartedActivity());
        settle();
        assertEquals("Chat", ((TextView) details.findViewById(R.id.app_name)).getText().toString());
        // Its timelines load the usage of that app: 11 MB used, none of the first app's 60 MB saved.
        assertTrue(shows(details.findViewById(R.id.viewpager), "11 MB"));
        assertFalse(shows(details.findViewById(R.id.viewpager), "60 MB"));
    }

    @Test
    public void topSavingsListOnlyTheAppsThatSavedWithWhatTheySaved() throws Exception {
        int video = AppManagerTest.install("com.example.video", "Video", 10101).getId();
        int chat = AppManagerTest.install("com.example.chat", "Chat", 10102).getId();
        storeSavedUsage(video, thisHour(), 40 * MB, 100 * MB, 5 * MB);
        // Chat has only unsaved usage, so it saved nothing and must not appear in the list.
        storeUnsavedUsage(chat, thisHour(), 10 * MB, 2 * MB);
        Activity host = host();
        AppsUsageActivity.startTopSavings(host, DataMode.Mobile);
        AppsUsageActivity top = openNext(host);
        settle();
        assertTrue(shows(top.getWindow().getDecorView(), "Video"));
        assertTrue(shows(top.getWindow().getDecorView(), "60 MB"));
        assertFalse(shows(top.getWindow().getDecorView(), "Chat"));
    }

    @Test
    public void topWastedUsesTheSavingsRatesThatTheAppMeasuresAtItsStart() throws Exception {
        int video = AppManagerTest.install("com.example.video", "Video", 10101).getId();
        // Yesterday through savings 10 MB of 40 MB, today 20 MB without savings
        storeSavedUsage(video, TimeSpan.today().getStart() - 12 * 3600000L, 10 * MB, 40 * MB, MB);
        storeUnsavedUsage(video, thisHour(), 20 * MB, MB);
        // The next start of the app, whose last measurement of the rates has expired
        RuntimeEnvironment.getApplication().getSharedPreferences("com.samsung.max.avg_savings", 0).edit().remove("stats_data").commit();
        // Calling onCreate on the same application object reruns its start-up work now that the
        // stored rates are gone, and settle waits for the work it queues.
        RuntimeEnvironment.getApplication().onCreate();
        settle();
        Activity host = host();
        AppsUsageActivity.launchTopWasted(host, DataMode.Mobile, TimeSpan.today(), 0);
        AppsUsageActivity wasted = openNext(host);
        settle();
        assertTrue(shows(wasted.getWindow().getDecorView(), "Video"));
    }

    @Test
    public void appDetailsOpen() throws Exception {
        Activity host = host();
        // Uses the host's own uid as the app and the current time as the start. With no stored
        // rows, the screen must still open and show its pager.
        AppDetailsActivity.launch(host, DataMode.Wifi, StatsDisplayUtils.DisplayVariant.USAGE,
                StatsDisplayUtils.DisplayFormat.BYTES, host.getApplicationInfo().uid, System.currentTimeMillis(), true);
        AppDetailsActivity details = openNext(host);
        assertFalse(details.isFinishing());
        assertTrue(details.findViewById(R.id.viewpager).isShown());
    }

    @Test
    public void appDetailsDividerShowsOnTheMonthlyTabAndHidesBackOnTheDailyOne() throws Exception {
        Activity host = host();
        AppDetailsActivity.launch(host, DataMode.Wifi, StatsDisplayUtils.DisplayVariant.USAGE,
                StatsDisplayUtils.DisplayFormat.BYTES, host.getApplicationInfo().uid, System.currentTimeMillis(), false);
        AppDetailsActivity details = openNext(host);
        View divider = details.findViewById(R.id.divider);
        // The screen opens on the monthly tab, where the divider is visible. Page 0 is the daily
        // tab.
        assertEquals(View.VISIBLE, divider.getVisibility());
        // The user swipes from the monthly tab to the daily one: the divider goes a second later.
        ((ViewPager) details.findViewById(R.id.viewpager)).setCurrentItem(0, false);
        // The divider is hidden after a delay, so one second of idling must pass before the check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, divider.getVisibility());
    }

    @Test
    public void appsUsageListsWhatEachAppUsed() throws Exception {
        int chat = AppManagerTest.install("com.example.chat", "Chat", 10102).getId();
        // 10 MB received and nothing sent, so the list must show 10 MB for Chat.
        storeUnsavedUsage(chat, thisHour(), 10 * MB, 0);
        Activity host = host();
        AppsUsageActivity.startAppUsage(host, DataMode.Mobile);
        AppsUsageActivity usage = openNext(host);
        settle();
        assertTrue(shows(usage.getWindow().getDecorView(), "Chat"));
        assertTrue(shows(usage.getWindow().getDecorView(), "10 MB"));
    }

    @Test
    public void appsUsageOpensWithItsDefaultTitle() throws Exception {
        Activity host = host();
        AppsUsageActivity.startAppUsage(host, DataMode.Wifi);
        AppsUsageActivity usage = openNext(host);
        // No usage rows are stored, because only the title is checked.
        assertEquals(usage.getString(R.string.apps_usage_title), title(usage));
    }

    @Test
    public void aboutSendsFeedback() throws Exception {
        Activity host = host();
        AboutActivity.launch(host);
        AboutActivity about = openNext(host);
        about.findViewById(R.id.send_feedback).performClick();
        Intent next = Shadows.shadowOf(about).getNextStartedActivity();
        assertEquals(FeedbackExperienceActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheManifestVersion() throws Exception {
        Activity host = host();
        AboutActivity.launch(host);
        AboutActivity about = openNext(host);
        // The expected text formats ui_version_ with 1.0, the version the test requires the
        // manifest to declare.
        assertEquals(about.getString(R.string.ui_version_, "1.0"), ((TextView) about.findViewById(R.id.version)).getText().toString());
    }
}
