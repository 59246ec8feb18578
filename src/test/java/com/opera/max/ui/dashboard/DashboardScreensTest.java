/*
 * Opens the premium, promo, launcher, Wi-Fi report and device screens from one host activity per
 * test instance. started() takes each intent from host's queue and checks its target class. Tests
 * under ServerApplication read plans and subscriptions from ServerApplication.server and sign a
 * test user in through ServerApplication.signIn. A subscription changed with putSubscriptions
 * reaches the open screen once the looper has been advanced past the refresh. ShadowLooper idling
 * moves the paused main looper forward, so delayed loads and timers run.
 */
package com.opera.max.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.ServerApplication;
import com.opera.max.global.R;
import com.opera.max.web.PlanManager;
import com.opera.max.web.WifiProtectionManagerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.seldevo.VpnManager;

@RunWith(RobolectricTestRunner.class)
public class DashboardScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each method, so each test gets a fresh host whose queue
     * holds only that test's starts.
     */
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    private Intent started(Class<?> type) {
        Intent intent = Shadows.shadowOf(host).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Depth-first search for a TextView whose whole text equals the string, so a partial match
     * does not count. The loop condition skips children of views that are not groups.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts PremiumActivity as callers do, builds it through setup, then runs one second of
     * delayed work before returning it.
     */
    private PremiumActivity openPremium() {
        PremiumActivity.start(host);
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class, started(PremiumActivity.class)).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    @Test
    public void premiumScreenConsumesItsRequestAndStaysUnpaid() {
        PremiumActivity.startVpnPlans(host);
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class, started(PremiumActivity.class)).setup().get();
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        // After creation, isPlanSelectionRequested is false, so the request that startVpnPlans put
        // in the intent is read only once.
        assertFalse(PremiumActivity.isPlanSelectionRequested(activity));
        assertFalse(PlanManager.getInstance().hasPremium());
    }

    @Test
    public void premiumPromoShowsOnceAndLeadsToThePlans() {
        // The first call starts the promo and returns true, and the second returns false, so the
        // promo shows only once.
        assertTrue(PremiumPromoActivity.showIfEligible(host));
        assertFalse(PremiumPromoActivity.showIfEligible(host));
        PremiumPromoActivity activity = Robolectric.buildActivity(PremiumPromoActivity.class, started(PremiumPromoActivity.class)).setup().get();
        activity.findViewById(R.id.promo_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(PremiumActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ultraLauncherShowsTheIntroFirstThenItsCards() {
        UltraLauncherActivity.startLauncher(host);
        Intent intent = started(UltraLauncherActivity.class);
        // Before FIRST_RUN_EXPERIENCE_SHOWN is set, creating the launcher finishes it and starts
        // another activity.
        UltraLauncherActivity first = Robolectric.buildActivity(UltraLauncherActivity.class, intent).create().get();
        assertTrue(first.isFinishing());
        assertNotNull(Shadows.shadowOf(first).getNextStartedActivity());
        SettingsFacade.getSettings().setSetting(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, true);
        // With the flag set, the same intent runs through setup and the screen stays open. Its
        // toolbar title is the launcherTitle string in lower case.
        UltraLauncherActivity activity = Robolectric.buildActivity(UltraLauncherActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        TextView title = (TextView) activity.findViewById(R.id.toolbarTitle);
        assertEquals(app.getString(R.string.launcherTitle).toLowerCase(), title.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void wifiScanReportScansThenShowsItsResults() {
        WifiScanReportActivity.start(host);
        WifiScanReportActivity activity = Robolectric.buildActivity(WifiScanReportActivity.class, started(WifiScanReportActivity.class)).setup().get();
        // Ten seconds of idling lets the scan finish, after which the done title, the results and
        // at least one card must show.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.wifiScanDoneTitle), activity.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanResults).getVisibility());
        assertTrue(((ViewGroup) activity.findViewById(R.id.cardContainer)).getChildCount() > 0);
    }

    @Test
    public void wifiSummaryNamesTheNetworkJoinedWhileThePageWasAway() {
        PlanManager.getInstance().setPlan(PlanManager.PlanTier.Premium);
        WifiProtectionManagerTest.joinOpenWifi(app, "Home");
        WifiScanReportActivity.start(host);
        ActivityController<WifiScanReportActivity> controller = Robolectric.buildActivity(WifiScanReportActivity.class, started(WifiScanReportActivity.class)).setup();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        TextView action = controller.get().findViewById(R.id.summary_action);
        assertEquals("Home", action.getText().toString());
        // The network changes while the page is paused, and after resume plus one second of idling
        // the summary must name the new network.
        controller.pause();
        WifiProtectionManagerTest.joinOpenWifi(app, "Office");
        controller.resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Office", action.getText().toString());
    }

    @Test
    public void wifiDevicesListStaysEmptyWithoutAPlan() {
        WifiConnectedDevicesActivity.launch(host);
        WifiConnectedDevicesActivity activity = Robolectric.buildActivity(WifiConnectedDevicesActivity.class,
                started(WifiConnectedDevicesActivity.class)).setup().get();
        // The summary card heads the list; the unpaid user gets no device rows.
        androidx.recyclerview.widget.RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    @Config(application = ServerApplication.class)
    public void premiumScreenListsThePlansOfTheServer() {
        // The plans must have arrived from the server before the screen opens, so that a plan name
        // can be shown.
        assertTrue(ServerApplication.waitFor(() -> VpnManager.getInstance().hasServerPlans()));
        assertTrue(shows(openPremium().getWindow().getDecorView(), "Gold VPN"));
    }

    @Test
    @Config(application = ServerApplication.class)
    public void premiumScreenShowsTheSubscriptionThatArrivesWhileItIsOpen() {
        // Healthy: PremiumPlus, with the subscription's plan current and nothing to resolve.
        String gold = "[{\"plan_id\":\"gold\",\"price\":\"4.99 EUR\",\"duration\":\"P1M\",\"purchase_type\":\"web\",\"cancelled\":\"0\",\"on_hold\":\"%s\"}]";
        ServerApplication.server.putSubscriptions("ann", String.format(gold, "0"));
        PremiumActivity activity = openPremium();
        // The sign-in happens after the screen is open, so the subscription reaches a screen that
        // is already showing.
        assertNull(ServerApplication.signIn("ann", "Ann"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(PlanManager.PlanTier.PremiumPlus, PlanManager.getInstance().getCurrentPlan());
        assertTrue(shows(activity.getWindow().getDecorView(), "Gold VPN"));
        assertFalse(shows(activity.getWindow().getDecorView(), app.getString(R.string.plan_action_resolve)));
        // On hold, as the hourly refresh brings it: back to Basic, and the plan asks to be resolved.
        ServerApplication.server.putSubscriptions("ann", String.format(gold, "1"));
        // Sixty-one minutes of idling passes the hourly refresh. The plan must then fall back to
        // Basic and the screen must show the resolve action.
        ShadowLooper.idleMainLooper(61, TimeUnit.MINUTES);
        assertTrue(ServerApplication.waitFor(() -> PlanManager.getInstance().isBasic()));
        assertTrue(shows(activity.getWindow().getDecorView(), app.getString(R.string.plan_action_resolve)));
    }

    @Test
    @Config(application = ServerApplication.class)
    public void removeUserFromTheMenuSignsOut() {
        assertNull(ServerApplication.signIn("ann", "Ann"));
        PremiumActivity activity = openPremium();
        ((PremiumFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onItemSelected(R.id.menu_remove_user);
        // The menu item is invoked on the PremiumFragment directly. Sign-out then completes
        // asynchronously, so the test waits for isLoggedIn to turn false before reading the toast.
        assertTrue(ServerApplication.waitFor(() -> !VpnManager.getInstance().isLoggedIn()));
        assertEquals("Removing user succeeded", ShadowToast.getTextOfLatestToast());
    }
}
