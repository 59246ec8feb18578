/*
 * Robolectric tests drive MainActivity through its start, its tabs, its drawer and its
 * server-backed checks. The shared helpers write the first-run flag into SettingsFacade before the
 * activity is built, then idle the main looper so that delayed work has run. They then find the
 * visible pager page by the fragment tag that FragmentPagerAdapter gives it. Tests that need a
 * server run under the ServerApplication configs and poll their conditions with
 * ServerApplication.waitFor.
 */
package com.opera.max.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.opera.max.BoostApplication;
import com.opera.max.ServerApplication;
import com.opera.max.fcm.impl.FcmService;
import com.opera.max.global.R;
import com.opera.max.ui.grace.SettingsFragment;
import com.opera.max.ui.grace.intro.IntroductionActivity;
import com.opera.max.ui.v2.custom.DrawerRadioButton;
import com.opera.max.ui.v2.dialogs.DialogDeviceBlockedActivity;
import com.opera.max.web.FirstConnectionManager;
import com.opera.max.web.ForceUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import app.apps.BlockedAppsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Same as start, but hands back only the resumed activity, for tests that never pause or
     * recreate it.
     */
    public static MainActivity open(boolean firstRunShown) throws Exception {
        return start(firstRunShown).get();
    }

    /** Opens the home screen as open does, and keeps its controller so that a test can pause and resume it. */
    public static ActivityController<MainActivity> start(boolean firstRunShown) {
        // The flag must be written before the activity is built, because creation reads it: false
        // sends the start to IntroductionActivity, as the first test checks.
        SettingsFacade.getSettings().setSetting(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, firstRunShown);
        // setup runs create, start, postCreate, resume and visible in order, so the returned
        // activity is already resumed.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // The home cards are built 730 ms after the fragment's view.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return home;
    }

    /**
     * FragmentPagerAdapter tags each page "android:switcher:" plus the pager's view id plus ":"
     * plus the item id. With a pager id of 5 and an item id of 2, the tag is
     * "android:switcher:5:2". The result is null if that page has not been added yet.
     */
    public static Fragment page(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        long tabId = ((FragmentPagerAdapter) pager.getAdapter()).getItemId(pager.getCurrentItem());
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + tabId);
    }

    /**
     * Counts only the direct children of cards_layout in the current page's view. It throws if the
     * page is null or has no view yet.
     */
    private static int cardCount(MainActivity activity) {
        return ((ViewGroup) page(activity).getView().findViewById(R.id.cards_layout)).getChildCount();
    }

    @Test
    public void firstRunOpensIntroductionAndBuildsNoCards() throws Exception {
        // With false, the start is treated as the first run.
        MainActivity activity = open(false);
        Intent next = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(IntroductionActivity.class.getName(), next.getComponent().getClassName());
        // The home page is still created under the introduction, but the assertion below requires
        // that it holds no cards.
        assertTrue(page(activity) instanceof CardsFragment);
        assertEquals(0, cardCount(activity));
    }

    @Test
    public void bottomBarSelectsEachTab() throws Exception {
        MainActivity activity = open(true);
        // Each row holds the item to tap, the item that must become activated and the page class
        // that must show.
        Object[][] tabs = {
                {R.id.nav_location, R.id.nav_location, VpnFragment.class},
                // Without mobile data the mobile item opens the Wi-Fi group.
                {R.id.nav_mobile, R.id.nav_wifi, TimelineFragment.class},
                {R.id.nav_privacy, R.id.nav_privacy, CardsFragment2.class},
                {R.id.nav_apps, R.id.nav_apps, BlockedAppsFragment.class},
                {R.id.nav_home, R.id.nav_home, CardsFragment.class},
        };
        for (Object[] tab : tabs) {
            // The title is read before the tap, so the inequality below proves that the tab
            // changed it. String.valueOf turns a null title into "null", so the comparison cannot
            // throw.
            CharSequence title = activity.getSupportActionBar().getTitle();
            activity.findViewById((Integer) tab[0]).performClick();
            // Runs the posted work, so the tab's fragment transaction has been committed before
            // the page is read.
            ShadowLooper.idleMainLooper();
            assertEquals(tab[2], page(activity).getClass());
            assertTrue(activity.findViewById((Integer) tab[1]).isActivated());
            assertNotEquals(String.valueOf(title), String.valueOf(activity.getSupportActionBar().getTitle()));
            // A second tap refreshes the group and keeps its page.
            activity.findViewById((Integer) tab[0]).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(tab[2], page(activity).getClass());
        }
        // The settings item is hidden in this flavor; its tab still opens through the listener.
        activity.onNavigationItemSelected(R.id.nav_settings, false);
        ShadowLooper.idleMainLooper();
        assertEquals(SettingsFragment.class, page(activity).getClass());
    }

    @Test
    public void drawerItemOpensItsTabOnceTheDrawerHasClosed() throws Exception {
        MainActivity activity = open(true);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false turns the animation off, so the drawer is open at once.
        drawer.openDrawer(Gravity.START, false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        activity.findViewById(R.id.drawer_privacy).performClick();
        // The page is still the home cards right after the tap, which shows that the switch waits
        // for the drawer.
        assertEquals(CardsFragment.class, page(activity).getClass());
        // The host draws nothing, so the closing slide never ends by itself: end it at once.
        drawer.closeDrawer(Gravity.START, false);
        ShadowLooper.idleMainLooper();
        assertEquals(CardsFragment2.class, page(activity).getClass());
    }

    /** A drawer button declared without the automatic text style still checks when tapped. */
    @Test
    public void drawerButtonWithoutAutoStyleChecksWhenTapped() {
        // A bare AppCompatActivity supplies the themed context that the button needs, without the
        // dashboard.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The attribute set gives auto_icon the value false.
        DrawerRadioButton button = new DrawerRadioButton(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.auto_icon, "false").build());
        button.performClick();
        assertTrue(button.isChecked());
    }

    @Test
    @Config(application = ServerApplication.class)
    public void theFirstConnectionIsDoneOnceTheServerAnswers() throws Exception {
        // Opening the screen under ServerApplication is what lets the first connection go to the
        // test server.
        open(true);
        // The assertion needs waitFor to report true, so it fails if the first connection is never
        // marked done.
        assertTrue(ServerApplication.waitFor(() -> FirstConnectionManager.getInstance().isFirstConnectionDone()));
    }

    /** The start asks the server before any screen opens: the launcher's first opening tells a blocked device. */
    @Test
    @Config(application = ServerApplication.BlockedDevice.class)
    public void theFirstOpeningOnADeviceBlockedAtTheStartTellsTheBlock() throws Exception {
        // No activity has been built yet, so any ping here came from the application's own start.
        assertTrue(ServerApplication.waitFor(() -> ServerApplication.server.getPingCount() > 0));
        assertTrue(ServerApplication.waitFor(() -> FirstConnectionManager.getInstance().isImeiBlocked()));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // Only create runs. A screen that finishes during create is never resumed, so this is the
        // launcher's first opening.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).create().get();
        assertTrue(activity.isFinishing());
        assertEquals(DialogDeviceBlockedActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(application = ServerApplication.class)
    public void aVersionTheServerRetiredOpensTheUpdateScreen() throws Exception {
        SettingsFacade.getSettings().setSetting(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The version name is read from the package manager, so the server retires exactly the
        // version that the app reports.
        ServerApplication.server.retireVersion(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        // The network comes up: the check asks the server.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ServerApplication.waitFor(ForceUpdateManager::isForceUpdateRequired));
        // A fresh pause and resume gives the screen another onResume after the flag has been set.
        controller.pause().resume();
        Intent next;
        // Other screens may have been started first, so the queue is drained until
        // ForceUpdateActivity turns up. A null means the queue ran out without it.
        do {
            next = Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
        } while (next != null && !ForceUpdateActivity.class.getName().equals(next.getComponent().getClassName()));
        assertTrue(next != null);
    }

    /** A pushed popup that the user has not answered yet outlives the turn of the screen. */
    @Test
    public void thePushedPopupIsKeptWhenTheScreenTurns() throws Exception {
        ReflectionHelpers.setStaticField(BoostApplication.class, "nativeLoaded", true); // the device's VPN library
        // The VPN is switched on before the push arrives.
        SettingsFacade.setVpnEnabled(true);
        // The service gets a "popup" command whose message text is checked in the settings after
        // the recreate.
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("command", "popup")
                        .addData("title", "Upgrade").addData("message", "A new version is out").build());
        // Lets the posted handling of the message finish before the screen is built.
        ShadowLooper.idleMainLooper();
        SettingsFacade.getSettings().setSetting(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, true);
        SettingsFacade.getSettings().requestUsageAccessConsent.setValue(false); // answered before
        // The window gains focus after setup, which is needed here before the popup fragment is
        // found.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The popup shows as a fragment tagged "FcmPopup".
        assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("FcmPopup") != null);

        // recreate destroys the activity and builds a new one, as a rotation does.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // The new screen still finds the popup to show.
        assertTrue(SettingsFacade.getSettings().fcmPopupData.getValue().contains("A new version is out"));
    }
}
