package com.opera.max.ui.v2.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.opera.max.global.R;
import com.opera.max.ServerApplication;
import com.opera.max.ui.dashboard.CardsFragment;
import com.opera.max.ui.dashboard.HomeScreensTest;
import com.opera.max.ui.dashboard.MainActivity;
import com.opera.max.ui.dashboard.MainActivityTest;
import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.v2.ScreensTest;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.vpn.SystemDnsMonitor;
import com.opera.max.web.WebUsageManager;
import com.opera.max.web.WebUsageManagerTest;

import app.boost.vpn.TurboSessionManager;
import app.dns.AppEntry;
import app.dns.DnsManager;
import ipc.VpnStatus;
import app.seldevo.VpnManager;

import resources.IdRes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CardsRegistryTest {
    private AppCompatActivity activity;
    private LinearLayout container;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        container = new LinearLayout(activity);
        activity.setContentView(container);
    }

    /** Adds each card to the screen as its container does, and checks it shows a title. */
    /** Shows one card under a host that records each card that asks to go; none has asked yet. */
    private List<View> showHosted(BaseCard card) {
        List<View> removed = new ArrayList<>();
        ((CardHost) card).setHost((CardListener) removed::add);
        showAll(java.util.Collections.singletonList(card));
        assertTrue(removed.isEmpty());
        return removed;
    }

    private void showAll(List<View> cards) {
        assertFalse(cards.isEmpty());
        for (View card : cards) {
            assertNotNull(card);
            container.addView(card);
            if (card instanceof CardHost)
                ((CardHost) card).onResume();
            if (card instanceof BaseCard) {
                BaseCard baseCard = (BaseCard) card;
                assertTrue(card.getClass().getSimpleName(), baseCard.titleView.getText().length() > 0);
            }
        }
    }

    @Test
    public void homeScreenShowsTheRegistryPicksWithTheirTitles() throws Exception {
        // The home cards are built once the first-run screens have been shown.
        MainActivity main = MainActivityTest.open(true);
        Fragment home = MainActivityTest.page(main);
        assertTrue(home instanceof CardsFragment);
        ViewGroup cardsLayout = home.getView().findViewById(IdRes.cards_layout);

        CardRegistry.CardState state = new CardRegistry.CardState(CardRegistry.CardFilter.Dummy);
        Set<CardRegistry.CardCategory> exclusive = new HashSet<>();
        List<View> picks = new ArrayList<>();
        for (int i = 0; i < cardsLayout.getChildCount(); i++) {
            View card = cardsLayout.getChildAt(i);
            CardRegistry.CardType type = CardRegistry.CardType.fromView(card);
            if (type == null)
                continue; // the screen's own fixed cards
            picks.add(card);
            assertTrue(type.name(), CardRegistry.isVisible(main, type, state));
            // At most one card of an exclusive category.
            CardRegistry.CardCategory category = type.factory.getCategory();
            if (category != null && category.isExclusive())
                assertTrue(category.name(), exclusive.add(category));
            if (card instanceof BaseCard && card.getVisibility() == View.VISIBLE)
                assertTrue(type.name(), ((BaseCard) card).titleView.getText().length() > 0);
        }
        assertFalse(picks.isEmpty());
    }

    @Test
    public void reportCardsShowTheirTitles() {
        for (ReportActivity.ResultType type : ReportActivity.ResultType.values()) {
            ReportActivity.ReportParams params = new ReportActivity.ReportParams(
                    type, DataMode.Mobile, ReportActivity.ResultFormat.ReportDirect);
            CardFactory.initCards(activity, params);
            List<View> cards = CardFactory.getCards(activity, params, 5, null);
            assertEquals(5, cards.size());
            showAll(cards);
        }
    }

    @Test
    public void wifiDevicesSummaryCardAsksForPremium() {
        WifiConnectedDevicesSummaryCard card = new WifiConnectedDevicesSummaryCard(activity);
        container.addView(card);
        card.onResume();
        assertEquals(activity.getString(app.resources.ResourceIds.wifiDevicesTitle), card.titleView.getText().toString());
    }

    /** The Camouflaged IP card's button names what it opens: the details, not the blocked apps. */
    @Test
    public void camouflagedIpCardButtonOffersTheDetails() {
        BaseCard card = (BaseCard) CardRegistry.createView(activity, CardRegistry.CardType.CamouflagedIP);
        showAll(java.util.Collections.singletonList(card));
        assertEquals(activity.getString(app.resources.ResourceIds.detailsButton), card.primaryButton.getText().toString());
    }

    /** Without the notification permission the card shows; its button asks for it, and once granted the card asks to go. */
    @Test
    public void allowNotificationsCardAsksUntilNotificationsAreAllowed() {
        CardRegistry.CardState state = new CardRegistry.CardState(CardRegistry.CardFilter.Dummy);
        assertTrue(CardRegistry.isVisible(activity, CardRegistry.CardType.AllowNotifications, state));
        BaseCard card = (BaseCard) CardRegistry.createView(activity, CardRegistry.CardType.AllowNotifications);
        List<View> removed = showHosted(card);

        card.clickPrimaryButton();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        ((CardHost) card).onResume();
        assertEquals(1, removed.size());
        assertFalse(CardRegistry.isVisible(activity, CardRegistry.CardType.AllowNotifications, state));
    }

    /** With a DNS server that privacy mode cannot use, the big card asks to go once the system's Private DNS runs the link. */
    @Test
    public void dnsIncompatibleBigCardGoesOncePrivateDnsIsActive() {
        DnsManager dns = DnsManager.getInstance();
        dns.selectServer(((AppEntry) dns.getServers().get(0)).packageName);
        BaseCard card = (BaseCard) CardRegistry.createView(activity, CardRegistry.CardType.DnsIncompatibleBig);
        List<View> removed = showHosted(card);

        // Automatic mode: the link resolves through Private DNS without a named provider.
        Settings.Global.putString(activity.getContentResolver(), "private_dns_mode", "opportunistic");
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.setUsePrivateDns(true);
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        SystemDnsMonitor.getInstance().onConnectivityChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, removed.size());
    }

    /** While the device's policy bars VPN setup the card shows; once the policy lifts the bar, the card asks to go. */
    @Test
    public void vpnProhibitedCardGoesOnceVpnSetupIsAllowed() {
        UserManager users = activity.getSystemService(UserManager.class);
        shadowOf(users).setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_CONFIG_VPN, true);
        CardRegistry.CardState state = new CardRegistry.CardState(CardRegistry.CardFilter.Dummy);
        assertTrue(CardRegistry.isVisible(activity, CardRegistry.CardType.VpnProhibited, state));
        BaseCard card = (BaseCard) CardRegistry.createView(activity, CardRegistry.CardType.VpnProhibited);
        List<View> removed = showHosted(card);

        shadowOf(users).setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_CONFIG_VPN, false);
        activity.sendBroadcast(new Intent("android.os.action.USER_RESTRICTIONS_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, removed.size());
    }

    /** The user drags the list's first row to the right, past half the list's width, and lets go. */
    private static void swipeFirstRow(RecyclerView list) {
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        for (int x = 30; x < list.getWidth(); x += 30)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + list.getWidth(), MotionEvent.ACTION_UP, list.getWidth(), y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    /**
     * With four apps on mobile data the card shows three; swiping rows away brings up the next app,
     * and the list's insert and remove notices add up to the rows the card then holds.
     */
    @Test
    public void swipingAppsOffTheMobileDataCardKeepsTheListInStep() throws Exception {
        WebUsageManagerTest.onNetwork(activity.getApplication(), ConnectivityManager.TYPE_MOBILE);
        VpnStatus.VpnState report = new VpnStatus.VpnState();
        for (int i = 0; i < 4; i++) {
            ScreensTest.install("com.example.top" + i, "Top" + i);
            report.mergeRule("com.example.top" + i, (8L - i) << 20, 0);
        }
        TurboSessionManager.applySettings(report);
        WebUsageManager.getInstance(activity).execute(() -> { }, true);
        BaseCard card = (BaseCard) CardRegistry.createView(activity, CardRegistry.CardType.MobileDataTopApps);
        ((CardHost) card).setHost((CardListener) v -> { });
        container.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((CardHost) card).onResume();
        WebUsageManager.getInstance(activity).execute(() -> { }, true);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = card.findViewById(R.id.appList);
        assertEquals(3, list.getChildCount());
        int[] rows = { 3 };
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                rows[0] += itemCount;
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                rows[0] -= itemCount;
            }
        });

        swipeFirstRow(list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(3, rows[0]);
        assertTrue(HomeScreensTest.shows(list, "Top3"));
        // Three apps left: the next swipe holds a blank row in place until the list has moved up.
        swipeFirstRow(list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, rows[0]);
    }

    /** The first card of the given class on the home screen, or null. */
    private static View homeCard(ActivityController<MainActivity> home, Class<?> type) {
        ViewGroup cardsLayout = MainActivityTest.page(home.get()).getView().findViewById(IdRes.cards_layout);
        for (int i = 0; i < cardsLayout.getChildCount(); i++) {
            if (type.isInstance(cardsLayout.getChildAt(i)))
                return cardsLayout.getChildAt(i);
        }
        return null;
    }

    private static ActivityController<MainActivity> openHome() {
        SettingsFacade.getSettings().requestUsageAccessConsent.setValue(false);
        return MainActivityTest.start(true);
    }

    /** Without usage access the home screen shows the card; once the user grants it in the settings that the card opens and comes back, the card goes. */
    @Test
    public void usageAccessCardGoesOnceAccessIsGranted() {
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        ActivityController<MainActivity> home = openHome();
        UsageAccessCard card = (UsageAccessCard) homeCard(home, UsageAccessCard.class);
        assertNotNull(card);

        card.performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        home.pause();
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        home.resume();
        ShadowLooper.idleMainLooper();
        assertNull(homeCard(home, UsageAccessCard.class));
    }

    /** The server brings a new plan, so the home screen shows the card; once the user has looked at the plans and comes back, the card goes. */
    @Test
    @Config(application = ServerApplication.class)
    public void vpnNewPlansCardGoesOnceThePlansWereSeen() {
        assertTrue(ServerApplication.waitFor(() -> VpnManager.getInstance().hasServerPlans() && VpnNewPlansCard.isNewPlanAvailable()));
        ActivityController<MainActivity> home = openHome();
        VpnNewPlansCard card = (VpnNewPlansCard) homeCard(home, VpnNewPlansCard.class);
        assertNotNull(card);

        card.performClick();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        home.pause();
        Intent plans = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), plans.getComponent().getClassName());
        Robolectric.buildActivity(PremiumActivity.class, plans).setup().pause().stop().destroy();
        home.resume();
        ShadowLooper.idleMainLooper();
        assertNull(homeCard(home, VpnNewPlansCard.class));
    }
}
