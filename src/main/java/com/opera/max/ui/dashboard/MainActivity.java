/*
 * Drives the main screen: a drawer, a bottom navigation bar, a collapsing app bar and a ViewPager
 * whose pages are swapped between tab groups named by integer tab ids. Requests from the drawer,
 * the bottom bar, the header location button and launch intents (numeric destination codes,
 * destination names or URIs) all end in selectPage, which redirects unavailable tabs, picks the
 * group through updateTabSet and moves the pager. Launch intents can also store a PostResumeAction
 * or PendingStartupAction that onResume runs once, inside a chain where each intro, consent or
 * dialog step runs only when no earlier step showed anything. Tab groups are compared by reference
 * against the static and instance lists, so the adapter must hold one of those list objects.
 * Fragments register and unregister through the host callbacks, and listeners for VPN state,
 * countries, plans and settings are added in onResume and removed in onPause.
 */
package com.opera.max.ui.dashboard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.opera.max.BoostApplication;
import com.opera.max.BoostUIService;
import com.opera.max.PreinstallDiscovery;
import com.opera.max.ads.AdManager;
import com.opera.max.ads.RVAdActivity;
import com.opera.max.ads.AdTypes;
import com.opera.max.web.BoostManager;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.boost.NotificationReporter;
import com.opera.max.ui.v2.PageTabControl;
import com.opera.max.ui.v2.StyledTextView;
import com.opera.max.ui.SunsetActivity;
import com.opera.max.ui.grace.ChargeScreenSettingsActivity;
import com.opera.max.ui.grace.NotificationSettings;
import com.opera.max.ui.grace.PrivacySwitchCardProxy;
import com.opera.max.ui.grace.ScanCard;
import com.opera.max.ui.grace.SettingsActivity;
import com.opera.max.ui.grace.SettingsFragment;
import com.opera.max.ui.grace.ToggleButton;
import com.opera.max.ui.grace.intro.IntroductionActivity;
import com.opera.max.ui.grace.intro.MigrateFromDeluxePlusIntroductionActivity;
import com.opera.max.ui.grace.intro.PrivacyIntroductionActivity;
import com.opera.max.ui.v2.cards.CardContainer;
import com.opera.max.ui.v2.cards.CardRegistry;
import features.FeatureConfig;
import com.opera.max.ui.v2.cards.SunsetCard;
import com.opera.max.ui.v2.custom.AnimatableAppBarLayout;
import com.opera.max.ui.v2.custom.BottomNavigationView;
import com.opera.max.ui.v2.custom.DrawerRadioButton;
import com.opera.max.ui.v2.custom.FeatureHintLayout;
import com.opera.max.ui.v2.custom.MaxCollapsingToolbarLayout;
import com.opera.max.ui.v2.ActivityTransitions;
import com.opera.max.ui.v2.custom.Toolbar;
import com.opera.max.ui.v2.dialogs.DialogDeviceBlockedActivity;
import com.opera.max.ui.v2.dialogs.DialogRestartPhone;
import com.opera.max.ui.v2.dialogs.DialogVpnApproval;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.ui.v2.timeline.TimelineStyles;
import com.opera.max.util.UriParams;
import com.opera.max.util.DelayedTask;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.MainThread;
import com.opera.max.util.StringKeys;
import com.opera.max.util.Preconditions;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.vpn.NetworkStateMonitor;
import com.opera.max.web.AppManager;
import com.opera.max.web.AuthTypes;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.BuildFlags;
import com.opera.max.web.CountryFlag;
import com.opera.max.web.CountryManager;
import com.opera.max.web.FirstConnectionManager;
import com.opera.max.web.PlanManager;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.UsageAccessHelper;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;
import com.opera.max.web.WebUsageManager;
import com.opera.max.webapps.WebAppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import analytics.AnalyticsParam;
import app.apps.AppListFragment;
import app.apps.AppUsageFragment;
import app.apps.BlockedAppsFragment;
import app.apps.RequestsFragment;
import app.apps.SavingsAppsFragment;
import app.apps.UsageAppsFragment;
import app.ui.ActivityUtils;
import app.ui.StringUtils;
import app.dialogs.AppMgmtUdsDialog;
import app.dialogs.UnlockAppMgmtDialog;
import dialogs.AppDialogs;
import app.dialogs.AdblockWarningDialog;
import com.opera.max.fcm.impl.FcmPopup;
import drawables.DividerDrawable;
import app.ui.listeners.NoSavingsInfoDialog;
import pager.TabAdapters;
import ui.sunset.SunsetPopupFragment;
import com.opera.max.util.ClientConfiguration;
import res.ActivityRegistry;
import app.resources.BuildSettings;
import res.Colors;
import res.Dimens;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Strings;
import res.Sunset;

import security.hooks.ActivityHook;

import security.init.ActivityInit;

/**
 * Implements the host callback of each fragment it pages, so fragments fill and clear the fields
 * below as they attach and detach; detach callbacks clear a field only while it still holds the
 * same instance, so a newer fragment is not lost to an older one's detach.
 */
public class MainActivity extends VpnStateManagerUtils.VpnActivity
        implements AppsUsageFragment.Listener,
        TimelineFragment.Host,
        CardsFragment2.CardsHost,
        CardsFragment.CardsHost,
        SettingsFragment.SettingsHost,
        WifiFragment.FragmentHost,
        app.dns.AppListFragment.AppListCallback,
        VpnFragment.Host,
        AppDialogs.Listener,
        UnlockAppMgmtDialog.UnlockHost,
        BottomNavigationView.OnNavigationItemListener {

    /**
     * Work a launch intent asks for that needs the target tab on screen first; handleLaunchIntent
     * sets it, and onResume runs it at most once, mostly through a 500 ms delayed post, and then
     * clears it.
     */
    enum PendingStartupAction {
        TURN_ON_MOBILE_SAVINGS,
        TURN_ON_WIFI_SAVINGS,
        TURN_ON_PRIVACY,
        SCAN_MOBILE_SAVINGS,
        SCAN_WIFI_SAVINGS,
        SCAN_PRIVACY,
        ADD_PRIVACY_TIME,
        SHOW_RATIONALE_LOCATION,
        SHOW_RATIONALE_STORAGE,
        SHOW_RATIONALE_NOTIFICATIONS,
        SHOW_AD_CONSENT_FOR_CHARGE_SCREEN
    }

    /**
     * Connection step an intent asks for: AUTO shows the connect dialog when disconnected,
     * VPN_APPROVAL_DIALOG shows the approval dialog and VPN_APPROVAL_DIRECT asks for VPN
     * permission directly; the first value set is kept until onResume clears it.
     */
    enum PostResumeAction {
        AUTO,
        VPN_APPROVAL_DIALOG,
        VPN_APPROVAL_DIRECT
    }

    /**
     * Home group, tab 12 only. Groups are compared with == against these lists, so setTabIds must
     * receive the very same object, never a copy.
     */
    private static final List<Integer> singleTabIds = Collections.singletonList(12);
    /**
     * Mobile group in tab order: daily timeline (1), per-app usage (2) and all-time savings
     * timeline (8).
     */
    private static final List<Integer> mobileUsageTabIds = Arrays.asList(1, 2, 8);
    /**
     * Wi-Fi group, tabs 3, 4 and 9, mirroring mobile tabs 1, 2 and 8.
     */
    private static final List<Integer> wifiUsageTabIds = Arrays.asList(3, 4, 9);
    /**
     * Settings group, tab 13 only, which createFragment maps to SettingsFragment.
     */
    private static final List<Integer> reserved = Collections.singletonList(13);
    /**
     * Location group, tab 17 only, the VpnFragment page.
     */
    private static final List<Integer> locationTabIds = Collections.singletonList(17);
    /**
     * Privacy group: the privacy cards page (11) followed by the app requests page (15).
     */
    private static final List<Integer> privacyTabIds = Arrays.asList(11, 15);
    /**
     * Network group, built once when the class loads; it is empty when the network feature is off,
     * and initDrawer then hides the drawer's network entry.
     */
    private static final List<Integer> networkTabIds = buildPrivacyTabIds();
    /**
     * The fragment references below are filled by attach callbacks and are null whenever the
     * matching page does not exist yet or was torn down, so each use checks for null first.
     */
    private TimelineFragment wifiUsageFragment;
    private AppsUsageFragment wifiBlockedFragment;
    private BottomNavigationView bottomNavigation;
    private CardsFragment2 privacyFragment;
    private WifiFragment networkFragment;
    private app.dns.AppListFragment dnsFragment;
    private Drawable actionBarIcon;
    private VpnFragment locationFragment;
    private SettingsFragment settingsFragment;
    /**
     * String resource id of the title on screen; setActionBarTitle compares against it to skip
     * redundant redraws, and showTabGroup copies it into the header text.
     */
    private int currentTitleRes;
    private ViewPager viewPager;
    private AnimatableAppBarLayout appBarLayout;
    private PageTabControl tabControl;
    /**
     * Holds the tab bar container, which updateTabSet shows for tabs of a known group and hides
     * otherwise.
     */
    private View privacyTabHint;
    private TabPagerAdapter pagerAdapter;
    private View mobileCardContainer;
    /**
     * Shadow under the tab bar, visible while the pager is dragged or settling; see
     * pageChangeListener.
     */
    private View pagerShadowView;
    private View wifiCardContainer;
    /**
     * True when the drawer is in use: the hamburger shows and the drawer is unlocked. False keeps
     * it locked closed except while open. Starts from FeatureFlags.isDrawerEnabled and can be
     * changed by launch intents.
     */
    private boolean drawerLocked;
    private View privacyCardContainer;
    /**
     * Raised by handleLaunchIntent when the drawer mode changes, so onResume reapplies lock mode
     * and indicator once and then resets it.
     */
    private boolean restoreDrawerOpen;
    /**
     * The three card containers (mobile, Wi-Fi, privacy); showSelectedPage keeps at most one of
     * them visible.
     */
    private View[] pageViews;
    /**
     * True in no-menu mode: the menu key no longer opens the drawer and the toolbar shows an up
     * arrow that finishes the activity.
     */
    private boolean drawerNoMenu;
    private DrawerLayout drawerLayout;
    private TextView connectionStatusText;
    private ActionBarDrawerToggle drawerToggle;
    private View emptyStateView;
    /**
     * Id of a drawer item clicked while the drawer closes; 0 means none is waiting. onDrawerClosed
     * runs it.
     */
    private int pendingDrawerItemId;
    private View contentView;
    /**
     * Plan tier last written to the VIP drawer entry; its text is rewritten only when the tier
     * changes.
     */
    private PlanManager.PlanTier lastPlanTier;
    private TextView headerTitle;
    private PostResumeAction postResumeAction;
    /**
     * Raised when a launch intent cleared a destination title, so onResume redraws the title
     * although its resource id did not change.
     */
    private boolean restoreTitle;
    private PendingStartupAction pendingAction;
    /**
     * When set, the home title is drawn from this text instead of the logo.
     */
    private String pendingDestinationTitle;
    /**
     * Report variant a destination asked for; codes 41 and 42 set it to USAGE.
     */
    public StatsDisplayUtils.DisplayVariant usageReportType;
    /**
     * Card filter handed to the home cards fragment on attach and on every resume;
     * handleLaunchIntent resets it to null.
     */
    private CardRegistry.CardFilter currentPlanInfo;
    private ScrollView drawerScrollView;
    /**
     * Drawer entries that behave as one radio group; checkDrawerButton checks at most one. VIP,
     * settings and help are not in it.
     */
    private RadioButton[] drawerRadioButtons;
    private DrawerRadioButton drawerHomeRadio;
    private ToggleButton drawerVpnToggle;
    private View drawerLocationContainer;
    private View drawerBackgroundContainer;
    private RadioButton homeRadio;
    private RadioButton mobileUsageRadio;
    private RadioButton wifiUsageRadio;
    /**
     * Usage access dialog while it shows; a non-null value blocks a second one, and onPause
     * dismisses it.
     */
    private AlertDialog pendingDialog;
    private RadioButton privacyRadio;
    private RadioButton blockedAppsRadio;
    /**
     * Permission rationale dialog while it shows; showing a new one dismisses the old one first.
     */
    private AlertDialog drawerDialog;
    private RadioButton vipRadio;
    /**
     * True between onResume and onPause; delayed tasks check it so they do nothing once the screen
     * was left.
     */
    private boolean resumed;
    private RadioButton networkRadio;
    /**
     * Card category for the home screen; showHomeTab passes null.
     */
    private CardRegistry.CardCategory currentCardSet;
    /**
     * Becomes true at the end of the first onResume; the savings-off check in onResume runs only
     * before that.
     */
    private boolean started;
    private RadioButton locationRadio;
    /**
     * Guards DialogRestartPhone so onResume launches it at most once for this activity instance.
     */
    private boolean restartDialogShown2;
    private Toolbar toolbar;
    /**
     * Tab header views for daily (1, 3) and monthly (2, 4) tabs, returned by the adapter's
     * getView; their listeners push the chosen range into the fragments.
     */
    private DayPicker dayPicker;
    private MonthPicker monthPicker;
    /**
     * Hint views used as tab headers; a view stays null when its feature is off, and getView then
     * returns null for that tab.
     */
    private View savingsBlockingPage;
    private View appPrivacyPage;
    private View mobileBlockingPage;
    private View backgroundBlockingPage;
    private View wifiBlockingPage;
    private View usageAllTimePage;
    private View privacyPage;
    private View dnsPage;
    private View wifiScanPage;
    private CardsFragment homeFragment;
    private TimelineFragment mobileUsageFragment;
    private AppsUsageFragment mobileBlockedFragment;
    /**
     * App management group. The object is final and refreshTabIds changes its contents in place,
     * so == checks against it keep working after the set of tabs changes. Built at construction
     * from the application context.
     */
    private final List<Integer> enabledTabIds = buildTabIds();
    /**
     * Inputs refreshConnectionState last drew, so the drawer row and header are redrawn only when
     * one of them changes.
     */
    private final SettingsSnapshot tabStateSnapshot = new SettingsSnapshot();
    private final View.OnClickListener drawerItemClickListener = this::drawerItemClicked;
    /**
     * Arguments waiting for a tab's fragment, keyed by tab id and handed out once through
     * takeBundle. Only selectPageWithArgs adds to it; selectPage and onNewIntent clear it.
     */
    private final HashMap<Integer, Bundle> pendingBundles = new HashMap<>();
    /**
     * Tab the back button returns to, or -1 for none; while it is set the back callback stays
     * enabled.
     */
    private int restartDrawerTarget = -1;
    /**
     * Toolbar opacity from 0 to 255, driven by the app bar's collapse progress and applied to the
     * title colour or the logo.
     */
    private int actionBarAlpha = 255;
    /**
     * Card containers that need lifecycle events from dispatchLifecycle; only the privacy sunset
     * card is added here.
     */
    private final List<CardContainer> cardContainers = new ArrayList<>();
    /**
     * Registered in onResume and removed in onPause; a change to either direct-mode setting or
     * either savings setting rechecks whether the forced update screen must open.
     */
    private final AppSettings.SettingsListenerAdapter vpnStateListener = new AppSettings.SettingsListenerAdapter() {
        @Override
        public void onSettingChanged(AppSettings.SettingKey settingKey, boolean enabled) {
            if (settingKey == AppSettings.SettingKey.VPN_DIRECT_MODE_ON_MOBILE
                    || settingKey == AppSettings.SettingKey.VPN_DIRECT_MODE_ON_WIFI
                    || settingKey == AppSettings.SettingKey.MOBILE_SAVINGS
                    || settingKey == AppSettings.SettingKey.WIFI_SAVINGS) {
                ForceUpdateActivity.launchIfRequired(MainActivity.this);
            }
        }
    };
    /**
     * Plan callback; redraws the VIP drawer entry when the plan tier changes.
     */
    private final PlanManager.PlanListener connectionListener = this::refreshPlanLabel;
    /**
     * VPN state changes and country changes both redraw the connection row and header button.
     */
    private final VpnStateController.StateListener statusListener = this::refreshConnectionState;
    private final CountryManager.CountryListener dataListener = this::refreshConnectionState;
    /**
     * Fires one second after a group is shown or a tab settles. It reads the current tab when it
     * runs, not when scheduled, logs that tab's analytics event and raises its blocking hint to
     * level 2.
     */
    private final DelayedTask pageChangeTimer = new DelayedTask() {
        @Override
        protected void runTask() {
            int currentTabId = MainActivity.this.pagerAdapter.getTabId(MainActivity.this.viewPager.getCurrentItem());
            MainActivity.this.trackTabDisplayed(currentTabId);
            MainActivity.this.showTabBlockingHint(currentTabId, 2);
        }
    };
    /**
     * Last pager scroll state pageChangeListener handled; 0 is idle.
     */
    private int currentPageState = 0;
    /**
     * Hides the shadow after the delay, but only if the pager is still idle when it runs.
     */
    private final DelayedTask shadowTimer = new DelayedTask() {
        @Override
        protected void runTask() {
            MainActivity.this.pagerShadowView.setVisibility(
                    MainActivity.this.currentPageState == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    };
    /**
     * Keeps the tab bar shadow in step with paging: shown at once while dragging or settling,
     * hidden at once when settling ends, and hidden one second later when a drag goes straight to
     * idle. The delayed hide is cancelled whenever the shadow is shown again.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            // With zero or one page there is nothing to swipe, so every state counts as idle and
            // the shadow stays hidden.
            if (MainActivity.this.pagerAdapter.getCount() < 2) {
                state = 0;
            }
            if (MainActivity.this.currentPageState != state) {
                if (state == 0) {
                    // Example: with three tabs, a drag (1) ending in idle (0) schedules the hide,
                    // while settling (2) ending in idle hides it right away.
                    if (MainActivity.this.currentPageState == 1 && MainActivity.this.pagerAdapter.getCount() > 1) {
                        MainActivity.this.shadowTimer.schedule(1000L);
                    } else {
                        MainActivity.this.pagerShadowView.setVisibility(View.INVISIBLE);
                        MainActivity.this.shadowTimer.cancel();
                    }
                } else {
                    MainActivity.this.pagerShadowView.setVisibility(View.VISIBLE);
                    MainActivity.this.shadowTimer.cancel();
                }
                MainActivity.this.currentPageState = state;
            }
        }
    };
    /**
     * Shows the pending popup one second after onResume scheduled it, and only if the activity is
     * still resumed and has window focus.
     */
    private final DelayedTask backgroundTimer = new DelayedTask() {
        @Override
        protected void runTask() {
            if (MainActivity.this.resumed && MainActivity.this.hasWindowFocus()) {
                FcmPopup.showIfNeeded(MainActivity.this.getSupportFragmentManager());
            }
        }
    };
    /**
     * Starts disabled so system back behaves normally; updateDrawerBackCallback enables it only
     * while the drawer is open or a back target is set.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            MainActivity.this.handleBackPressed();
        }
    };

    public MainActivity() {
        super(false);
    }

    /**
     * Negative button of the usage access dialog: clears the tracked dialog, clears the consent
     * request so the dialog is not offered again, then dismisses. The button index is unused.
     */
    private static void runAndDismissDialog(Runnable runnable, AppSettings appSettings, DialogInterface dialog, int n) {
        runnable.run();
        appSettings.requestUsageAccessConsent.setValue(false);
        dialog.dismiss();
    }

    /**
     * Positive button: besides clearing the request, asks UsageAccessHelper for access; if the
     * feature is supported and access is still not granted after that call, NoDisplayActivity
     * starts.
     */
    private void runAndDismissWithRestart(Runnable runnable, AppSettings appSettings, DialogInterface dialog, int n) {
        runnable.run();
        appSettings.requestUsageAccessConsent.setValue(false);
        UsageAccessHelper.getInstance().requestAccess(true);
        dialog.dismiss();
        if (UsageAccessHelper.getInstance().isSupported() && !UsageAccessHelper.getInstance().isAccessGranted()) {
            NoDisplayActivity.start(this);
        }
    }

    /**
     * Turns an intent into navigation. Destination names and the quick settings tile are first
     * rewritten into the numeric destination extra, and without that extra a URI string extra may
     * become the intent data. Then the drawer mode is set, and either the numeric code is switched
     * on or the URI host is routed. Many branches select a tab and store a PendingStartupAction or
     * PostResumeAction for onResume. A null intent does nothing.
     */
    private void handleLaunchIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The old title state is read before the title is cleared; onResume uses the flag to
        // redraw.
        restoreTitle = pendingDestinationTitle != null;
        pendingDestinationTitle = null;
        currentPlanInfo = null;
        // The tile's preferences action is treated as code 11, the mobile daily tab.
        if ("android.service.quicksettings.action.QS_TILE_PREFERENCES".equals(intent.getAction())) {
            intent.putExtra("com.opera.max.mad", 11);
        }
        // Named destinations become numeric codes written back into the intent, so one switch
        // below serves both. Example: "daily.wifi" becomes 12, which selects Wi-Fi daily tab 3
        // with the app bar expanded.
        if (intent.hasExtra("com.opera.max.global.extra.destination")) {
            String destination = intent.getStringExtra("com.opera.max.global.extra.destination");
            int destinationTab;
            if (StringUtils.equals(destination, "daily.l2r.back")) {
                // This destination keeps the drawer locked closed: the old mode is remembered for
                // onResume, and the normal-mode branch further down skips resetting drawerLocked
                // for it.
                restoreDrawerOpen = drawerLocked;
                drawerLocked = false;
                destinationTab = 0;
            } else if (StringUtils.equals(destination, "daily")) {
                destinationTab = 0;
            } else if (StringUtils.equals(destination, "daily.mobile")) {
                destinationTab = 11;
            } else if (StringUtils.equals(destination, "daily.wifi")) {
                destinationTab = 12;
            } else if (StringUtils.equals(destination, "protect")) {
                // Privacy destinations resolve to -1 when privacy is disabled, so no code is added
                // and the intent passes on unchanged.
                destinationTab = !BoostManager.isPrivacyDisabled() ? 19 : -1;
            } else if (StringUtils.equals(destination, "protect.report")) {
                destinationTab = !BoostManager.isPrivacyDisabled() ? 33 : -1;
            } else if (StringUtils.equals(destination, "savings.report")) {
                destinationTab = 34;
            } else {
                destinationTab = -1;
            }
            if (destinationTab != -1) {
                intent.putExtra("com.opera.max.mad", destinationTab);
            }
        }
        // A URI is used only when no numeric code is present; a string UriParams cannot parse
        // leaves the intent data as it was.
        if (!intent.hasExtra("com.opera.max.mad") && intent.hasExtra("operaMaxUri")) {
            Uri uri = UriParams.parse(intent.getStringExtra("operaMaxUri"));
            if (uri != null) {
                intent.setData(uri);
            }
        }
        // No-menu mode wants drawerLocked false and drawerNoMenu true; restoreDrawerOpen is raised
        // only when the current mode differs from that, and it is ORed so an earlier request is
        // not lost.
        if (intent.getBooleanExtra("com.opera.max.global.extra.no_menu_enable_back", false)) {
            restoreDrawerOpen |= drawerLocked || !drawerNoMenu;
            drawerLocked = false;
            drawerNoMenu = true;
        } else {
            // Normal mode wants the drawer feature state and no-menu off; as above, the flag is
            // raised only when something differs.
            restoreDrawerOpen |= !drawerLocked || drawerNoMenu;
            if (!StringUtils.equals(intent.getStringExtra("com.opera.max.global.extra.destination"), "daily.l2r.back")) {
                drawerLocked = FeatureFlags.isDrawerEnabled();
            }
            drawerNoMenu = false;
        }
        if (intent.hasExtra("com.opera.max.mad")) {
            // The pager must exist, which onCreate ensures by calling this after building it;
            // without it the method returns before any tab is chosen.
            Preconditions.check(viewPager != null);
            if (viewPager == null) {
                return;
            }
            int destinationTab = intent.getIntExtra("com.opera.max.mad", -1);
            Preconditions.check(destinationTab != -1);
            // Codes run from 0 to 66 and unknown ones do nothing. selectPage gets false as its
            // second argument so jumps do not animate, and setExpanded with false as its second
            // argument also applies at once.
            switch (destinationTab) {
                // Code 0 opens the daily tab of the network in use: 1 for mobile, 3 for Wi-Fi.
                case 0:
                    selectPage(tabForDataType(currentDataType()), false);
                    appBarLayout.setExpanded(true, false);
                    break;
                // Codes 3, 10 and 13 open the daily tab of the network in use, or the mobile one
                // when that network's timeline is not active. Code 3 asks for direct VPN approval
                // and 13 for the connect dialog, only when no PostResumeAction was set yet; 10
                // adds nothing.
                case 3:
                case 10:
                case 13: {
                    DataMode dataMode = currentDataType();
                    selectPage(tabForDataType(!UiUtils.isTimelineActive(this, dataMode) ? DataMode.Mobile : dataMode), false);
                    appBarLayout.setExpanded(true, false);
                    if (postResumeAction == null) {
                        if (destinationTab == 3) {
                            postResumeAction = PostResumeAction.VPN_APPROVAL_DIRECT;
                        } else if (destinationTab == 13) {
                            postResumeAction = PostResumeAction.AUTO;
                        }
                    }
                    break;
                }
                // 11 and 21 both open mobile daily; 21 leaves the app bar collapsed.
                case 11:
                case 21:
                    selectPage(1, false);
                    appBarLayout.setExpanded(destinationTab != 21, false);
                    break;
                // 12 and 22 do the same for Wi-Fi daily.
                case 12:
                case 22:
                    selectPage(3, false);
                    appBarLayout.setExpanded(destinationTab != 22, false);
                    break;
                // Code 14 opens the blocking tab of the network in use: 6 on mobile, 7 on Wi-Fi.
                case 14:
                    selectPage(currentDataType() == DataMode.Mobile ? 6 : 7, false);
                    break;
                case 15:
                    selectPage(10, false);
                    break;
                // Code 16 opens the settings tab and, when the intent names a notification setting
                // and the settings fragment exists, shows its alert; with NotificationSettings off
                // the settings activity opens instead.
                case 16:
                    if (NotificationSettings.isEnabled()) {
                        selectPage(13, false);
                        NotificationSettings.NotificationSettingType target = NotificationSettings.NotificationSettingType.fromIntent(intent, null);
                        if (target != null && settingsFragment != null) {
                            settingsFragment.showPendingAlert(target, false);
                        }
                    } else {
                        SettingsActivity.start(this);
                    }
                    break;
                // 17 and 18 open a daily tab and leave onResume to switch savings on for that
                // network.
                case 17:
                    selectPage(1, false);
                    pendingAction = PendingStartupAction.TURN_ON_MOBILE_SAVINGS;
                    appBarLayout.setExpanded(true, false);
                    break;
                case 18:
                    selectPage(3, false);
                    pendingAction = PendingStartupAction.TURN_ON_WIFI_SAVINGS;
                    appBarLayout.setExpanded(true, false);
                    break;
                // 19, 26 and 31 open the privacy cards tab; 26 keeps the app bar collapsed and 31
                // also requests direct VPN approval if nothing is pending.
                case 19:
                case 26:
                case 31:
                    selectPage(11, false);
                    appBarLayout.setExpanded(destinationTab != 26, false);
                    if (postResumeAction == null && destinationTab == 31) {
                        postResumeAction = PostResumeAction.VPN_APPROVAL_DIRECT;
                    }
                    break;
                // The pending action is set before selectPage because updateTabSet reads it when
                // deciding how to launch the privacy intro.
                case 20:
                    pendingAction = PendingStartupAction.TURN_ON_PRIVACY;
                    selectPage(11, false);
                    appBarLayout.setExpanded(true, false);
                    break;
                // 23 and 24 open a collapsed daily tab with today selected in both the day picker
                // and the timeline.
                case 23:
                    selectPage(1, false);
                    appBarLayout.setExpanded(false, false);
                    applyUsageSummary(TimeSpan.today());
                    break;
                case 24:
                    selectPage(3, false);
                    appBarLayout.setExpanded(false, false);
                    applyUsageSummary(TimeSpan.today());
                    break;
                // The group is checked after selectPage since the tab may have been redirected;
                // for example without mobile data tab 1 becomes 3 and Wi-Fi savings is the one
                // switched on.
                case 25:
                    selectPage(tabForDataType(currentDataType()), false);
                    if (pagerAdapter.tabIds == mobileUsageTabIds) {
                        pendingAction = PendingStartupAction.TURN_ON_MOBILE_SAVINGS;
                    } else if (pagerAdapter.tabIds == wifiUsageTabIds) {
                        pendingAction = PendingStartupAction.TURN_ON_WIFI_SAVINGS;
                    }
                    appBarLayout.setExpanded(true, false);
                    break;
                case 32:
                    PremiumActivity.start(this);
                    break;
                // Report codes open ReportActivity and finish this activity when ActivityRegistry
                // reports no registered activities.
                case 33:
                    if (!BoostManager.isPrivacyDisabled()) {
                        openPrivacyReport();
                        if (!ActivityRegistry.getInstance().hasRegisteredActivities()) {
                            finish();
                        }
                    }
                    break;
                case 34:
                    openAllTimeReport();
                    if (!ActivityRegistry.getInstance().hasRegisteredActivities()) {
                        finish();
                    }
                    break;
                case 35:
                    showHomeTab();
                    break;
                case 36:
                    showHomeTab();
                    if (postResumeAction == null) {
                        postResumeAction = PostResumeAction.AUTO;
                    }
                    break;
                // 38 to 40 open a tab and leave onResume to open the report of that tab's scan
                // card.
                case 38:
                    selectPage(1, false);
                    pendingAction = PendingStartupAction.SCAN_MOBILE_SAVINGS;
                    appBarLayout.setExpanded(true, false);
                    break;
                case 39:
                    selectPage(3, false);
                    pendingAction = PendingStartupAction.SCAN_WIFI_SAVINGS;
                    appBarLayout.setExpanded(true, false);
                    break;
                // 41 and 42 open a collapsed daily tab and set usageReportType to USAGE.
                case 40:
                    selectPage(11, false);
                    pendingAction = PendingStartupAction.SCAN_PRIVACY;
                    appBarLayout.setExpanded(true, false);
                    break;
                case 41:
                    selectPage(1, false);
                    appBarLayout.setExpanded(false, false);
                    usageReportType = StatsDisplayUtils.DisplayVariant.USAGE;
                    break;
                case 42:
                    selectPage(3, false);
                    appBarLayout.setExpanded(false, false);
                    usageReportType = StatsDisplayUtils.DisplayVariant.USAGE;
                    break;
                case 43:
                    selectPage(2, false);
                    appBarLayout.setExpanded(true, false);
                    break;
                case 44:
                    openSavingsReport();
                    if (!ActivityRegistry.getInstance().hasRegisteredActivities()) {
                        finish();
                    }
                    break;
                // 46 opens DNS and 47 the app requests tab; selectPageInternal sends either one
                // home when its feature is off.
                case 46:
                    selectPage(14, false);
                    break;
                case 47:
                    if (!BoostManager.isPrivacyDisabled()) {
                        selectPage(15, false);
                    }
                    break;
                // Code 48 also collapses the app bar before the delayed scroll.
                case 48:
                    if (!BoostManager.isPrivacyDisabled()) {
                        selectPage(15, false);
                        setAppBarExpanded(false, false);
                        // Scrolls the requests list to its header 500 ms later, and only if the activity is
                        // resumed and tab 15 is still current at that time.
                        postStartRefresh();
                    }
                    break;
                // 49 to 52 select app savings (5), Wi-Fi blocking (7), mobile blocking (6) and
                // Wi-Fi scan (16).
                case 49:
                    selectPage(5, false);
                    break;
                case 50:
                    selectPage(7, false);
                    break;
                case 51:
                    selectPage(6, false);
                    break;
                case 52:
                    selectPage(16, false);
                    break;
                // Code 53 also opens the Wi-Fi scan report, but only for premium users with a
                // connection.
                case 53:
                    selectPage(16, false);
                    if (PlanManager.getInstance().hasPremium() && ConnectivityMonitor.getInstance(this).isConnected()) {
                        WifiScanReportActivity.start(this);
                    }
                    break;
                case 54:
                    selectPage(17, false);
                    break;
                // 55, 56, 58, 62, 63 and 64 open PremiumActivity screens without changing the tab.
                case 55:
                    PremiumActivity.startVpnPlans(this);
                    break;
                case 56:
                    PremiumActivity.startUpgrade(this);
                    break;
                case 57:
                    ChargeScreenSettingsActivity.launch(this);
                    break;
                case 58:
                    PremiumActivity.startDiscount(this);
                    break;
                // These codes only store a pending action; the tab stays as it was and onResume
                // acts on it.
                case 59:
                    pendingAction = PendingStartupAction.ADD_PRIVACY_TIME;
                    break;
                case 60:
                    pendingAction = PendingStartupAction.SHOW_RATIONALE_LOCATION;
                    break;
                case 61:
                    pendingAction = PendingStartupAction.SHOW_RATIONALE_STORAGE;
                    break;
                case 62:
                    PremiumActivity.startSubscriptions(this);
                    break;
                case 63:
                    PremiumActivity.startPremiumPlus(this);
                    break;
                case 64:
                    PremiumActivity.startRestore(this);
                    break;
                case 65:
                    pendingAction = PendingStartupAction.SHOW_RATIONALE_NOTIFICATIONS;
                    break;
                case 66:
                    pendingAction = PendingStartupAction.SHOW_AD_CONSENT_FOR_CHARGE_SCREEN;
                    break;
                default:
                    break;
            }
        } else if (intent.getData() != null && intent.getData().getHost() != null) {
            Uri data = intent.getData();
            List<String> pathSegments = data.getPathSegments();
            String host = data.getHost();
            // Falls back to the network in use when the URI names no data mode.
            DataMode dataMode = UriParams.getDataMode(data, currentDataType());
            if (host.equals("home")) {
                showHomeTab();
            } else if (host.equals("usage")) {
                // A daily format selects 1 or 3, monthly 2 or 4, and anything else, including no
                // format, the all-time tab 8 or 9. The app bar is expanded only when a format was
                // given.
                TimelineStyles.Granularity period = UriParams.parseFormat(data, null);
                if (period == TimelineStyles.Granularity.DAILY) {
                    selectPage(dataMode == DataMode.Mobile ? 1 : 3, false);
                } else if (period == TimelineStyles.Granularity.MONTHLY) {
                    selectPage(dataMode != DataMode.Mobile ? 4 : 2, false);
                } else {
                    selectPage(dataMode == DataMode.Mobile ? 8 : 9, false);
                }
                if (period != null) {
                    appBarLayout.setExpanded(true, false);
                }
            } else if (host.equals("app_savings")) {
                selectPage(5, false);
            } else if (host.equals("app_blocking")) {
                selectPage(dataMode == DataMode.Mobile ? 6 : 7, false);
            } else if (host.equals("app_bg_blocking")) {
                selectPage(10, false);
            } else if (host.equals("app_privacy")) {
                selectPage(15, false);
            } else if (host.equals("privacy")) {
                selectPage(11, false);
            } else {
                // These three hosts return early, so their URIs never set a PostResumeAction.
                if (host.equals("vip_lounge")) {
                    PremiumActivity.start(this);
                    return;
                }
                if (host.equals("app")) {
                    // Expects exactly one path segment, a package name. Daily format uses today
                    // and any other this month; the activity finishes after launching details,
                    // while an unknown package or another segment count does nothing.
                    if (pathSegments.size() == 1) {
                        TimelineStyles.Granularity daily = TimelineStyles.Granularity.DAILY;
                        TimelineStyles.Granularity period = UriParams.parseFormat(data, daily);
                        TimeSpan timeSpan = period == daily ? TimeSpan.today() : TimeSpan.thisMonth();
                        AppManager.AppInfo app = AppManager.getInstance(this).findAppByPackage(pathSegments.get(0), 0);
                        if (app != null) {
                            AppDetailsActivity.launchWithFlags(this, dataMode, StatsDisplayUtils.DisplayVariant.SAVINGS, StatsDisplayUtils.DisplayFormat.BYTES, app.getId(),
                                    timeSpan.getStart(), period == daily, AdManager.AdSource.Timeline, true);
                            finish();
                        }
                    }
                    return;
                }
                if (host.equals("preferences")) {
                    SettingsActivity.start(this);
                    return;
                }
                if (host.equals("network_wifi")) {
                    selectPage(16, false);
                } else if (host.equals("network_dns")) {
                    selectPage(14, false);
                } else if (host.equals("location")) {
                    selectPage(17, false);
                }
            }
            // The connect parameter is read only when no PostResumeAction is pending, so an
            // earlier request wins.
            if (postResumeAction == null) {
                String connect = UriParams.getParameter(data, "connect");
                if (StringUtils.equals(connect, "auto")) {
                    postResumeAction = PostResumeAction.AUTO;
                } else if (StringUtils.equals(connect, "vpn_dialog")) {
                    postResumeAction = PostResumeAction.VPN_APPROVAL_DIALOG;
                } else if (StringUtils.equals(connect, "vpn")) {
                    postResumeAction = PostResumeAction.VPN_APPROVAL_DIRECT;
                }
            }
        }
    }

    /**
     * Logs one analytics event per tab id; tabs 1 and 13 and unknown ids log nothing. Runs after a
     * tab settles and on every resume.
     */
    private void trackTabDisplayed(int tabId) {
        switch (tabId) {
            case 2:
                Analytics.track(AnalyticsEvent.MOBILE_MONTHLY_TAB_DISPLAYED);
                break;
            case 3:
                Analytics.track(AnalyticsEvent.WIFI_DAILY_TAB_DISPLAYED);
                break;
            case 4:
                Analytics.track(AnalyticsEvent.WIFI_MONTHLY_TAB_DISPLAYED);
                break;
            case 5:
                Analytics.track(AnalyticsEvent.BLOCKED_SAVINGS_TAB_DISPLAYED);
                break;
            case 6:
                Analytics.track(AnalyticsEvent.BLOCKED_MOBILE_APPS_TAB_DISPLAYED);
                break;
            case 7:
                Analytics.track(AnalyticsEvent.BLOCKED_WIFI_APPS_TAB_DISPLAYED);
                break;
            case 8:
                Analytics.track(AnalyticsEvent.MOBILE_ALL_TIME_TAB_DISPLAYED);
                break;
            case 9:
                Analytics.track(AnalyticsEvent.WIFI_ALL_TIME_TAB_DISPLAYED);
                break;
            case 10:
                Analytics.track(AnalyticsEvent.BLOCKED_BACKGROUND_APPS_TAB_DISPLAYED);
                break;
            case 11:
            case 16:
                Analytics.track(AnalyticsEvent.WIFI_SCAN_TAB_DISPLAYED);
                break;
            case 12:
                Analytics.track(AnalyticsEvent.HOME_TAB_DISPLAYED);
                break;
            case 14:
                Analytics.track(AnalyticsEvent.DNS_TAB_DISPLAYED);
                break;
            case 15:
                Analytics.track(AnalyticsEvent.BLOCKED_PRIVACY_TAB_DISPLAYED);
                break;
            case 17:
                Analytics.track(AnalyticsEvent.LOCATION_TAB_DISPLAYED);
                break;
            default:
                break;
        }
    }

    /**
     * Raises a tab's feature hint level: showTabGroup uses level 1 for every tab of a group it
     * shows, and pageChangeTimer level 2 for the tab that settled. Tabs without a hint are
     * ignored.
     */
    private void showTabBlockingHint(int tabId, int level) {
        switch (tabId) {
            case 5:
                FeatureHintManager.Feature.AppSavingsBlocking.setLevel(this, level);
                break;
            case 6:
                FeatureHintManager.Feature.AppMobileBlocking.setLevel(this, level);
                break;
            case 7:
                FeatureHintManager.Feature.AppWifiBlocking.setLevel(this, level);
                break;
            case 10:
                FeatureHintManager.Feature.AppBackgroundBlocking.setLevel(this, level);
                break;
            case 11:
                FeatureHintManager.Feature.Privacy.setLevel(this, level);
                break;
            case 14:
                FeatureHintManager.Feature.DNSPicker.setLevel(this, level);
                break;
            case 15:
                FeatureHintManager.Feature.AppPrivacyBlocking.setLevel(this, level);
                break;
            case 16:
                FeatureHintManager.Feature.WiFiScan.setLevel(this, level);
                break;
            case 17:
                FeatureHintManager.Feature.CountrySelector.setLevel(this, level);
                break;
            default:
                break;
        }
    }

    /**
     * Each post helper runs its action 500 ms later on the main thread, after the tab switch made
     * by handleLaunchIntent; onResume picks which one to post.
     */
    private void postScanMobileSavings() {
        MainThread.getInstance().getHandler().postDelayed(this::scanMobileSavings, 500L);
    }

    private void postScanPrivacy() {
        MainThread.getInstance().getHandler().postDelayed(this::scanPrivacy, 500L);
    }

    private void postScanWifiSavings() {
        MainThread.getInstance().getHandler().postDelayed(this::scanWifiSavings, 500L);
    }

    /**
     * Posts notifyHomeFragmentRefresh with the same delay; destination code 48 uses it.
     */
    private void postStartRefresh() {
        MainThread.getInstance().getHandler().postDelayed(this::notifyHomeFragmentRefresh, 500L);
    }

    /**
     * Posts showVpnApprovalIfNeeded, which switches mobile savings on or asks for the savings
     * permission.
     */
    private void postTurnOnMobileSavings() {
        MainThread.getInstance().getHandler().postDelayed(this::showVpnApprovalIfNeeded, 500L);
    }

    private void postTurnOnPrivacy() {
        MainThread.getInstance().getHandler().postDelayed(this::turnOnPrivacy, 500L);
    }

    private void postTurnOnWifiSavings() {
        MainThread.getInstance().getHandler().postDelayed(this::turnOnWifiSavings, 500L);
    }

    /**
     * Finds the first AppListFragment whose stored page id equals the tab and scrolls it to the
     * top; the id is the one bindPageId put in the fragment's arguments.
     */
    private void notifyPageFragment(int tabId) {
        for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AppListFragment && this.pagerAdapter.getPageId(fragment) == tabId) {
                ((AppListFragment) fragment).scrollToTop();
                break;
            }
        }
    }

    /**
     * Resets the page of one tab: timelines and usage cards are reset, list pages scrolled to the
     * top and the privacy timeline refreshed. A null field means that page has no fragment yet and
     * is skipped.
     */
    private void notifyPageFragments(int tabId) {
        switch (tabId) {
            case 1: {
                if (this.mobileUsageFragment != null) {
                    this.mobileUsageFragment.resetTimeline();
                }
                break;
            }
            case 2: {
                if (this.mobileBlockedFragment != null) {
                    this.mobileBlockedFragment.resetCard();
                }
                break;
            }
            case 3: {
                if (this.wifiUsageFragment != null) {
                    this.wifiUsageFragment.resetTimeline();
                }
                break;
            }
            case 4: {
                if (this.wifiBlockedFragment != null) {
                    this.wifiBlockedFragment.resetCard();
                }
                break;
            }
            case 5:
            case 6:
            case 7:
            case 10:
            case 15:
                this.notifyPageFragment(tabId);
                break;
            case 11: {
                if (this.privacyFragment != null) {
                    this.privacyFragment.refreshTimeline();
                }
                break;
            }
            case 12: {
                if (this.homeFragment != null) {
                    this.homeFragment.scrollToTop();
                }
                break;
            }
            case 13: {
                if (this.settingsFragment != null) {
                    this.settingsFragment.scrollToTop();
                }
                break;
            }
            case 14: {
                if (this.dnsFragment != null) {
                    this.dnsFragment.scrollToTop();
                }
                break;
            }
            case 16: {
                if (this.networkFragment != null) {
                    this.networkFragment.scrollToTop();
                }
                break;
            }
            case 17: {
                if (this.locationFragment != null) {
                    this.locationFragment.scrollToTop();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Applies notifyPageFragments to each tab of a group, in list order.
     */
    private void notifyPages(List<Integer> ids) {
        for (Integer n : ids) {
            this.notifyPageFragments(n);
        }
    }

    /**
     * Forwards SHOW, HIDE or REMOVE to the pickers, the card containers and every registered
     * CardContainer; onResume, onPause and onDestroy call it. Null pickers or views are skipped.
     */
    private void dispatchLifecycle(VisibilityListener.Action event) {
        if (this.dayPicker != null) {
            this.dayPicker.onAction(event);
        }
        if (this.monthPicker != null) {
            this.monthPicker.onAction(event);
        }
        if (this.pageViews != null) {
            for (View view : this.pageViews) {
                UiUtils.dispatchLifecycle(view, event);
            }
        }
        for (CardContainer container : this.cardContainers) {
            container.onVisibilityChanged(event);
        }
    }

    /**
     * Day picker listener: moves the picker to the range start and gives the whole range to the
     * timeline of the current group; on other groups only the picker changes.
     */
    private void applyUsageSummary(TimeSpan timeSpan) {
        Preconditions.check(this.dayPicker != null);
        if (this.dayPicker != null) {
            this.dayPicker.setSelectedTime(timeSpan.getStart());
        }
        if (this.pagerAdapter.tabIds == mobileUsageTabIds) {
            if (this.mobileUsageFragment != null) {
                this.mobileUsageFragment.setSelectedRange(timeSpan);
            }
        } else if (this.pagerAdapter.tabIds == wifiUsageTabIds) {
            if (this.wifiUsageFragment != null) {
                this.wifiUsageFragment.setSelectedRange(timeSpan);
            }
        }
    }

    /**
     * True puts an up arrow in the toolbar that finishes the activity and hides the hamburger;
     * false clears that handler and shows the hamburger only when the drawer is in use. syncState
     * then redraws the indicator.
     */
    private void setDrawerIndicator(boolean bl) {
        this.drawerToggle.setDrawerIndicatorEnabled(!bl && this.drawerLocked);
        ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(bl);
        }
        if (bl) {
            this.drawerToggle.setToolbarNavigationClickListener(this::onFinishClicked);
        } else {
            this.drawerToggle.setToolbarNavigationClickListener(null);
        }
        this.toolbar.setDrawerMode(!bl && this.drawerLocked);
        this.drawerToggle.syncState();
    }

    /**
     * Inserts a sunset card at the given index with the given top margin; its close button removes
     * it through removeSunsetCard.
     */
    void addSunsetCard(LinearLayout cardStack, int i, int i2) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.topMargin = i2;
        SunsetCard sunsetCard = new SunsetCard(cardStack.getContext());
        sunsetCard.setOnCloseListener(view -> removeSunsetCard(cardStack, sunsetCard, view));
        cardStack.addView(sunsetCard, i, layoutParams);
    }

    private void selectTabGroup(List<Integer> list, int n, RadioButton rb) {
        this.showTabGroup(list, n, rb, null, null);
    }

    /**
     * The field is cleared before dismiss, so the dismiss listener's call to clearDrawerDialog
     * finds no match and leaves the field alone.
     */
    private void dismissDrawerDialog() {
        if (drawerDialog != null) {
            AlertDialog alertDialog = drawerDialog;
            drawerDialog = null;
            alertDialog.dismiss();
        }
    }

    /**
     * Switches the pager to a tab group. The pickers get the data mode, every tab's hint goes to
     * level 1, the pager goes back to its first page, then the list, tab control, title, drawer
     * check, card container and header follow. A null data mode leaves the pickers as they were.
     */
    private void showTabGroup(List<Integer> list, int n, RadioButton rb, View view, DataMode dataMode) {
        if (dataMode != null) {
            this.dayPicker.setDataMode(dataMode);
            this.monthPicker.setDataMode(dataMode);
        }

        for (int n2 : list) {
            showTabBlockingHint(n2, 1);
        }

        // Moves to page 0 before the list changes, so the new group starts at its first tab.
        if (this.pagerAdapter.getCount() > 0) {
            this.viewPager.setCurrentItem(0, false);
        }
        this.pagerAdapter.setTabIds(list);
        this.pageChangeTimer.schedule(1000L);
        this.tabControl.setViewPager(this.viewPager, this.pagerAdapter);
        // Groups with a single tab hide the tab strip.
        this.tabControl.setVisibility(list.size() > 1 ? View.VISIBLE : View.GONE);
        // The app bar expands only when the title really changed, which happens when a different
        // group is shown.
        if (this.setActionBarTitle(n, false)) {
            this.appBarLayout.setExpanded(true, false);
        }
        this.checkDrawerButton(rb);
        this.showSelectedPage(view);

        // Only the home group shows the home header in place of the page header; the test is by
        // reference.
        boolean emptyStateVisible = list == singleTabIds;
        this.emptyStateView.setVisibility(emptyStateVisible ? View.VISIBLE : View.INVISIBLE);
        this.contentView.setVisibility(emptyStateVisible ? View.INVISIBLE : View.VISIBLE);
        this.headerTitle.setText(this.currentTitleRes);
    }

    /**
     * Closes every popup this screen may show, so the VPN dialogs started from onResume appear
     * alone.
     */
    private void dismissPendingDialogs() {
        AdblockWarningDialog.dismissAdblockDialog(this);
        NoSavingsInfoDialog.dismissExisting(this);
        Fragment fcmPopup = getSupportFragmentManager().findFragmentByTag(FcmPopup.class.getSimpleName());
        if (fcmPopup instanceof DialogFragment) {
            ((DialogFragment) fcmPopup).dismiss();
        }
        AppDialogs.dismiss(this);
        UnlockAppMgmtDialog.dismissIfShown(this);
        AppMgmtUdsDialog.dismissUdsDialog(this);
        BadAppsToBlockDialog.dismissExisting(this);
        dismissDrawerDialog();
        VpnDiscountPopupFragment.dismissPopupIfShown(this);
        SunsetPopupFragment.dismissPopup(this);
    }

    /**
     * Looks up header views and, when locations are available, swaps the header icon and subtitle
     * for the location button. That button shows the connect dialog while disconnected; otherwise
     * it opens the location tab, resets it and collapses the app bar.
     */
    private void initViews() {
        appBarLayout = findViewById(Ids.app_bar);
        initAppBar();
        privacyTabHint = findViewById(Ids.tab_bar_container);
        mobileCardContainer = findViewById(Ids.mobile_cards);
        wifiCardContainer = findViewById(Ids.wifi_cards);
        privacyCardContainer = findViewById(Ids.privacy_cards);
        connectionStatusText = findViewById(Ids.location_button);
        emptyStateView = findViewById(Ids.home_header);
        contentView = findViewById(Ids.page_header);
        headerTitle = findViewById(Ids.header_title);
        if (CountryManager.isAvailable()) {
            findViewById(Ids.header_icon).setVisibility(View.GONE);
            findViewById(Ids.header_subtitle).setVisibility(View.GONE);
            connectionStatusText.setVisibility(View.VISIBLE);
            connectionStatusText.setOnClickListener(new ActivityUtils.ClickThrottleListener() {
                @Override
                protected void onThrottledClick() {
                    VpnStateController vpnStateController = VpnStateController.getInstance(MainActivity.this);
                    if (vpnStateController.isDisconnected()) {
                        MainActivity activity = MainActivity.this;
                        vpnStateController.showPendingDialog(activity, activity, null);
                    } else {
                        // Only a different tab is selected; the location page is reset either way.
                        if (MainActivity.this.pagerAdapter.getTabId(MainActivity.this.viewPager.getCurrentItem()) != 17) {
                            MainActivity.this.selectPage(17, true);
                        }
                        MainActivity.this.notifyPageFragments(17);
                        MainActivity.this.appBarLayout.setExpanded(false, true);
                    }
                }
            });
            findViewById(Ids.location_button_container).setVisibility(View.VISIBLE);
        }
        // These instances are the ones showSelectedPage compares against when showing a group's
        // container.
        pageViews = new View[]{
                mobileCardContainer, wifiCardContainer, privacyCardContainer
        };
        // Two sunset cards go straight into the mobile and Wi-Fi containers and can be closed; the
        // privacy one is wrapped in a CardContainer and kept in cardContainers so it receives
        // lifecycle events.
        if (!FeatureConfig.isSunsetCardDisabled()) {
            int marginTop = getResources().getDimensionPixelOffset(Dimens.card_margin);
            addSunsetCard((LinearLayout) mobileCardContainer, 0, marginTop);
            addSunsetCard((LinearLayout) wifiCardContainer, 0, marginTop);
            cardContainers.add(CardContainer.addCard((LinearLayout) privacyCardContainer, 0,
                    new SunsetCard(privacyCardContainer.getContext()), marginTop, 0));
        }
    }

    /**
     * Fades parts of the header as the app bar collapses and makes the toolbar title opaque as the
     * toolbar settles.
     */
    private void initAppBar() {
        final MaxCollapsingToolbarLayout maxCollapsingToolbarLayout = findViewById(Ids.collapsing_toolbar);
        final ViewGroup headerLayout = findViewById(Ids.header_top);
        final View footer = findViewById(Ids.header_bottom);
        appBarLayout.setAnimator(new AnimatableAppBarLayout.Animator() {
            @Override
            public void onProgress(float f) {
                // Header alpha reaches 0 at about 75% of the top area offset (1 / 1.33) and the
                // footer at about 85% (1 / 1.175); max keeps alpha from going below 0.
                headerLayout.setAlpha(Math.max(0.0f, 1.0f - maxCollapsingToolbarLayout.getTopAreaOffsetPercent() * 1.33f));
                footer.setAlpha(Math.max(0.0f, 1.0f - maxCollapsingToolbarLayout.getBottomAreaOffsetPercent() * 1.175f));
                float toolbarSettledPercent = maxCollapsingToolbarLayout.getToolbarSettledPercent();
                int alpha;
                // Toolbar alpha is 0 up to 60% settled and 255 at full, linear in between.
                // Example: 0.8 settled gives 0.2 * 255 / 0.4, about 127.5, truncated to 127.
                if (toolbarSettledPercent <= 0.6f) {
                    alpha = 0;
                } else {
                    if (toolbarSettledPercent >= 1.0f) {
                        alpha = 255;
                    } else {
                        alpha = (int) ((toolbarSettledPercent - 0.6f) * 255.0f / 0.39999998f);
                    }
                }
                setActionBarAlpha(alpha);
            }

            @Override
            public int getMinHeight() {
                return ViewCompat.getMinimumHeight(maxCollapsingToolbarLayout);
            }

            @Override
            public int getMaxHeight() {
                return maxCollapsingToolbarLayout.getHeight();
            }
        });
    }

    /**
     * App management group in tab order: savings (5), background (10), mobile (6) only with mobile
     * data, and Wi-Fi (7). Without mobile data the result is [5, 10, 7].
     */
    private static List<Integer> buildTabIds() {
        List<Integer> tabs = new ArrayList<Integer>(4);
        tabs.add(5);
        tabs.add(10);
        if (ActivityTransitions.hasMobileData(BoostApplication.getContext())) {
            tabs.add(6);
        }
        tabs.add(7);
        return tabs;
    }

    /**
     * Sets up the drawer: titles, dividers, the toggle, the lock mode, the entries with their
     * click listeners and the hint layout.
     */
    private void initDrawer(Toolbar toolbar) {
        ((TextView) this.findViewById(Ids.drawer_title)).setText(!BoostManager.isPrivacyDisabled()
                ? ResourceMapper.resolve(PromoStringKey.DREAM_PRIVACY_VPN_AND_DATA_SAVER_OPT) : Strings.short_app_name);
        if (!ActivityTransitions.hasMobileData(this)) {
            this.findViewById(Ids.drawer_mobile_usage).setVisibility(View.GONE);
        }

        this.findViewById(Ids.drawer_divider_top).setBackground(new DividerDrawable(ContextCompat.getColor(this, Colors.drawer_divider), 2.0f));
        this.findViewById(Ids.drawer_divider_bottom).setBackground(new DividerDrawable(ContextCompat.getColor(this, Colors.drawer_divider), 2.0f));
        // drawerLocked starts from the feature flag; handleLaunchIntent may change it later.
        this.drawerLocked = FeatureFlags.isDrawerEnabled();
        toolbar.setDrawerMode(this.drawerLocked);

        drawerLayout = this.findViewById(Ids.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, Strings.drawer_open, Strings.drawer_close) {

            @Override
            public void onDrawerOpened(View view) {
                super.onDrawerOpened(view);
                // A drawer that is not in use is unlocked while open and locked closed again in
                // onDrawerClosed.
                if (!drawerLocked) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
                }
                Analytics.track(AnalyticsEvent.HAMBURGER_MENU_OPENED);
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Resets the drawer scroll for its next opening.
                drawerScrollView.scrollTo(0, 0);
                // Clicks are deferred to here, so the chosen screen opens after the drawer has
                // closed; the id is reset afterwards.
                if (pendingDrawerItemId != 0) {
                    onDrawerItemSelected(pendingDrawerItemId);
                    pendingDrawerItemId = 0;
                }
                if (!drawerLocked) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
                }
            }

            @Override
            public void onDrawerSlide(View view, float slideOffset) {
                super.onDrawerSlide(view, slideOffset);
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        // Without the drawer feature the hamburger is hidden and the drawer cannot be swiped open.
        if (!drawerLocked) {
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
        }
        this.drawerScrollView = drawerLayout.findViewById(Ids.drawer_scroll);
        this.drawerHomeRadio = drawerLayout.findViewById(Ids.drawer_connection);
        this.drawerVpnToggle = drawerLayout.findViewById(Ids.drawer_vpn_toggle);
        // The drawer VPN switch connects or disconnects through toggleVpnFromDrawer; its checked
        // state is set from refreshConnectionState.
        this.drawerVpnToggle.setToggleListener(this::onVpnToggleRequested);
        this.drawerLocationContainer = drawerLayout.findViewById(Ids.drawer_location_row);
        this.drawerBackgroundContainer = drawerLayout.findViewById(Ids.drawer_connection_row);
        this.drawerBackgroundContainer.setOnClickListener(this.drawerItemClickListener);
        this.homeRadio = drawerLayout.findViewById(Ids.drawer_home);
        this.homeRadio.setOnClickListener(this.drawerItemClickListener);
        this.mobileUsageRadio = drawerLayout.findViewById(Ids.drawer_mobile_usage);
        this.mobileUsageRadio.setOnClickListener(this.drawerItemClickListener);
        this.wifiUsageRadio = drawerLayout.findViewById(Ids.drawer_wifi_usage);
        this.wifiUsageRadio.setOnClickListener(this.drawerItemClickListener);
        this.privacyRadio = drawerLayout.findViewById(Ids.drawer_privacy);
        this.privacyRadio.setText(ResourceMapper.resolve(PromoStringKey.SS_PRIVACY_PROTECTION));
        this.privacyRadio.setOnClickListener(this.drawerItemClickListener);
        this.blockedAppsRadio = drawerLayout.findViewById(Ids.drawer_blocked_apps);
        this.blockedAppsRadio.setOnClickListener(this.drawerItemClickListener);
        this.vipRadio = drawerLayout.findViewById(Ids.drawer_vip);
        this.vipRadio.setOnClickListener(this.drawerItemClickListener);
        this.networkRadio = drawerLayout.findViewById(Ids.drawer_network);
        this.networkRadio.setOnClickListener(this.drawerItemClickListener);
        this.networkRadio.setText(ResourceMapper.resolve(PromoStringKey.SS_NETWORK_MBODY));
        this.locationRadio = drawerLayout.findViewById(Ids.drawer_location);
        this.locationRadio.setText(ResourceMapper.resolve(PromoStringKey.DREAM_LOCATION_TMBODY));
        this.locationRadio.setOnClickListener(this.drawerItemClickListener);
        drawerLayout.findViewById(Ids.drawer_settings).setOnClickListener(this.drawerItemClickListener);
        drawerLayout.findViewById(Ids.drawer_help).setOnClickListener(this.drawerItemClickListener);
        this.drawerRadioButtons = new RadioButton[]{
                this.homeRadio, this.mobileUsageRadio, this.wifiUsageRadio, this.privacyRadio, this.blockedAppsRadio, this.networkRadio, this.locationRadio
        };
        // Disabled features hide their drawer entries; the location group is hidden, or the
        // connection group shown, depending on CountryManager.
        if (BoostManager.isPrivacyDisabled()) {
            this.privacyRadio.setVisibility(View.GONE);
        }
        if (!CountryManager.isAvailable()) {
            drawerLayout.findViewById(Ids.drawer_location_group).setVisibility(View.GONE);
        } else {
            drawerLayout.findViewById(Ids.drawer_connection_group).setVisibility(View.VISIBLE);
        }
        if (!UiUtils.hasHelp(this)) {
            drawerLayout.findViewById(Ids.drawer_help_group).setVisibility(View.GONE);
        }
        if (networkTabIds.isEmpty()) {
            drawerLayout.findViewById(Ids.drawer_network_group).setVisibility(View.GONE);
        }
        FeatureHintLayout featureHintLayout = drawerLayout.findViewById(Ids.drawer_feature_hint);
        // Premium promotions in the drawer hint appear only when premium is not disabled.
        if (BuildFlags.isPremiumDisabled()) {
            featureHintLayout.setVisibility(View.GONE);
        } else {
            featureHintLayout.setDynFeatures(
                    PromoStateStore.PromoTrigger.of(
                            PromoStateStore.Promo.ShouldUpgradeFromDeluxe,
                            PromoStateStore.Promo.MigrateFromDeluxePlus,
                            PromoStateStore.Promo.VpnDiscount,
                            PromoStateStore.Promo.NewVpnPlans));
        }
        // Recomputes whether the back callback is needed whenever the drawer's drag state changes.
        this.drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int n) {
                MainActivity.this.updateDrawerBackCallback();
            }
        });
    }

    /**
     * Picks the network for default tabs: Wi-Fi when the device has no mobile data or the active
     * network is of a type isMobileOrWimaxType rejects; Mobile otherwise, including when there is
     * no active network.
     */
    private DataMode currentDataType() {
        if (!ActivityTransitions.hasMobileData(this)) {
            return DataMode.Wifi;
        }
        NetworkInfo networkInfo = ConnectivityMonitor.getInstance(this).getActiveNetworkInfo();
        if (networkInfo != null && !NetworkStateMonitor.isMobileOrWimaxType(networkInfo.getType())) {
            return DataMode.Wifi;
        }
        return DataMode.Mobile;
    }

    /**
     * Opens the savings report for mobile data.
     */
    private void openSavingsReport() {
        ReportActivity.start(this, new ReportActivity.ReportParams(
                ReportActivity.ResultType.Savings, DataMode.Mobile, ReportActivity.ResultFormat.ReportDirect));
    }

    /**
     * Timeline mode Both narrows to Mobile when a mobile connection is up and to Wi-Fi otherwise.
     */
    private void openPrivacyReport() {
        DataMode dataMode = UiUtils.getTimelineMode();
        if (dataMode == DataMode.Both) {
            if (ConnectivityMonitor.getInstance(this).isMobileConnected()) {
                dataMode = DataMode.Mobile;
            } else {
                dataMode = DataMode.Wifi;
            }
        }
        ReportActivity.start(this, new ReportActivity.ReportParams(
                ReportActivity.ResultType.Privacy, dataMode, ReportActivity.ResultFormat.ReportDirect));
    }

    /**
     * Network group in tab order: Wi-Fi scan (16) then DNS (14); empty when
     * FeatureConfig.networkDisabled is set.
     */
    private static List<Integer> buildPrivacyTabIds() {
        List<Integer> networkTabIds = new ArrayList<Integer>(2);
        if (!FeatureConfig.networkDisabled) {
            networkTabIds.add(16);
            networkTabIds.add(14);
        }
        return networkTabIds;
    }

    /**
     * Builds a message from one or two string resources per rationale, joined by a newline, and
     * shows it in an OK dialog. Other actions give no message and show nothing. An earlier
     * rationale dialog is dismissed first, and both OK and dismiss clear drawerDialog.
     */
    private void showPermissionRationale(PendingStartupAction action) {
        int[] messageIds;
        switch (action) {
            case SHOW_RATIONALE_LOCATION:
                messageIds = new int[]{AuthTypes.getPermissionRationaleMessage(), WebAppUtils.getLocationRationale()};
                break;
            case SHOW_RATIONALE_STORAGE:
                messageIds = new int[]{ChargeScreenSettingsActivity.getResetHintMessageRes()};
                break;
            case SHOW_RATIONALE_NOTIFICATIONS:
                messageIds = new int[]{StringKeys.Section.Card.getRationale()};
                break;
            default:
                messageIds = null;
                break;
        }
        StringBuilder message = new StringBuilder();
        if (messageIds != null) {
            for (int messageId : messageIds) {
                if (message.length() > 0) {
                    message.append("\n");
                }
                message.append(getString(messageId));
            }
        }
        if (message.length() > 0) {
            dismissDrawerDialog();
            AlertDialog.Builder builder = new AlertDialog.Builder(this, ActivityUtils.DIALOG_THEME);
            builder.setMessage(message);
            AlertDialog dialog = builder.create();
            Runnable onDone = () -> clearDrawerDialog(dialog);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(Strings.ok),
                    (dialogInterface, which) -> runAndDismiss(onDone, dialogInterface, which));
            dialog.setOnDismissListener(dialogInterface -> runOnlyOnDismiss(onDone, dialogInterface));
            drawerDialog = dialog;
            dialog.show();
        }
    }

    /**
     * Daily tab of a network: 1 for Mobile, 3 for any other mode.
     */
    int tabForDataType(DataMode dataMode) {
        return dataMode == DataMode.Mobile ? 1 : 3;
    }

    private void openAllTimeReport() {
        ReportActivity.start(this, new ReportActivity.ReportParams(
                ReportActivity.ResultType.Savings, DataMode.Both, ReportActivity.ResultFormat.ReportDirect));
    }

    /**
     * Type for the app management intro: APP_MANAGEMENT on that group, null elsewhere.
     */
    private AppDialogs.Type currentManagementMode() {
        if (this.pagerAdapter.tabIds == this.enabledTabIds) {
            return AppDialogs.Type.APP_MANAGEMENT;
        }
        return null;
    }

    /**
     * For users without premium, shows the unlock dialog when the app management group is on
     * screen (unless app management without VIP is allowed) or the current tab is DNS (14) or app
     * requests (15). Returns whether the dialog was requested.
     */
    private boolean maybeShowPendingIntro() {
        boolean shown = false;

        if (!PlanManager.getInstance().hasPremium()) {
            boolean manageTab = pagerAdapter.tabIds == enabledTabIds
                    && !AppSettings.getInstance(this).appMgmtWithoutVip.getValue();

            boolean dnsTab = pagerAdapter.getTabId(viewPager.getCurrentItem()) == 14;

            boolean privacyTab = pagerAdapter.getTabId(viewPager.getCurrentItem()) == 15;

            if (manageTab || dnsTab || privacyTab) {
                UnlockAppMgmtDialog.showUnlockDialog(this);
                shown = true;
            }
        }

        return shown;
    }

    /**
     * Back closes an open drawer first; otherwise it goes to the stored back target and clears it,
     * then the callback is disabled if nothing else needs it.
     */
    private void handleBackPressed() {
        if (this.drawerLayout.isDrawerOpen(Gravity.START)) {
            this.drawerLayout.closeDrawer(Gravity.START);
        } else if (this.restartDrawerTarget >= 0) {
            this.selectPage(this.restartDrawerTarget, true);
            this.restartDrawerTarget = -1;
            this.updateDrawerBackCallback();
        }
    }

    /**
     * Shows the usage access dialog when both the consent request and blockUsageAccess settings
     * are true and none is showing. Back and outside taps cannot cancel it. Returns true while a
     * dialog is tracked, including one shown earlier.
     */
    private boolean maybeShowRestartDialog() {
        AppSettings appSettings = SettingsFacade.getSettings();
        if (this.pendingDialog == null && appSettings.requestUsageAccessConsent.getValue() && appSettings.blockUsageAccess.getValue()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, ActivityUtils.DIALOG_THEME);
            builder.setTitle(Strings.usage_access_title);
            builder.setMessage(Strings.usage_access_message);
            AlertDialog dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            Runnable onDone = () -> clearPendingDialog(dialog);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(Strings.not_now),
                    (dialogInterface, which) -> runAndDismissDialog(onDone, appSettings, dialogInterface, which));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(Strings.allow),
                    (dialogInterface, which) -> runAndDismissWithRestart(onDone, appSettings, dialogInterface, which));
            dialog.setOnDismissListener(dialogInterface -> runOnly(onDone, dialogInterface));
            this.pendingDialog = dialog;
            dialog.show();
        }
        return this.pendingDialog != null;
    }

    /**
     * Drawer VPN switch: connect dialog when disconnected, otherwise the VPN is stopped; each
     * branch logs its own action.
     */
    private void toggleVpnFromDrawer() {
        VpnStateController controller = VpnStateController.getInstance(this);

        if (controller.isDisconnected()) {
            Analytics.event(AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED)
                    .with(AnalyticsParam.USER_ACTION, AnalyticsParam.Value.CONNECT).send();
            controller.showPendingDialog(this, this, null);
        } else {
            Analytics.event(AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED)
                    .with(AnalyticsParam.USER_ACTION, AnalyticsParam.Value.DISCONNECT).send();
            SettingsFacade.stopVpn(this, true);
        }
    }

    /**
     * Offers the app management intro only on that group; returns whether AppDialogs showed one.
     */
    boolean maybeShowAppManagementIntro() {
        return this.isOnAppManagementTab() && AppDialogs.showIfNeeded(this, this.currentManagementMode());
    }

    /**
     * Runs a drawer item after the drawer closed; ids are those of the drawer views. The
     * connection row acts only when locations are available.
     */
    void onDrawerItemSelected(int n) {
        if (n == Ids.drawer_home) {
            showHomeTab();
            Analytics.event(AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED)
                    .with(AnalyticsParam.USER_ACTION, AnalyticsParam.Value.HOME).send();
        } else if (n == Ids.drawer_vip) {
            PremiumActivity.start(this);
            Analytics.event(AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED)
                    .with(AnalyticsParam.USER_ACTION, AnalyticsParam.Value.VIP).send();
        } else if (n == Ids.drawer_settings) {
            NotificationSettings.openDefaultSettings(this);
            Analytics.event(AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED)
                    .with(AnalyticsParam.USER_ACTION, AnalyticsParam.Value.SETTINGS).send();
        } else if (n == Ids.drawer_mobile_usage) {
            selectPage(1, true);
            Analytics.event(AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED)
                    .with(AnalyticsParam.USER_ACTION, AnalyticsParam.Value.MOBILE_USAGE).send();
        } else if (n == Ids.drawer_wifi_usage) {
            selectPage(3, true);
            Analytics.event(AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED)
                    .with(AnalyticsParam.USER_ACTION, AnalyticsParam.Value.WIFI_USAGE).send();
        } else if (n == Ids.drawer_privacy) {
            selectPage(11, true);
            Analytics.event(AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED)
                    .with(AnalyticsParam.USER_ACTION, AnalyticsParam.Value.PROTECT).send();
        } else if (n == Ids.drawer_blocked_apps) {
            selectPage(10, true);
            Analytics.event(AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED)
                    .with(AnalyticsParam.USER_ACTION, AnalyticsParam.Value.BLOCKED_APPS).send();
        } else if (n == Ids.drawer_network) {
            selectPage(16, true);
            Analytics.event(AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED)
                    .with(AnalyticsParam.USER_ACTION, AnalyticsParam.Value.NETWORK).send();
        } else if (n == Ids.drawer_location) {
            selectPage(17, true);
            Analytics.event(AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED)
                    .with(AnalyticsParam.USER_ACTION, AnalyticsParam.Value.COUNTRY_SELECTOR).send();
        } else if (n == Ids.drawer_help) {
            UiUtils.openHelp(this);
        } else if (n == Ids.drawer_connection_row && CountryManager.isAvailable()) {
            selectPage(17, true);
            Analytics.event(AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED)
                    .with(AnalyticsParam.USER_ACTION, AnalyticsParam.Value.COUNTRY_SELECTOR_VIA_CONNECT).send();
        }
    }

    /**
     * Shows the given container and hides the others; null hides all three, as on the home,
     * settings, network and location groups.
     */
    private void showSelectedPage(View view) {
        for (View pageView : this.pageViews) {
            pageView.setVisibility(view == pageView ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Null unchecks every entry, as for the settings group.
     */
    private void checkDrawerButton(RadioButton rb) {
        for (RadioButton b : this.drawerRadioButtons) {
            b.setChecked(b == rb);
        }
    }

    /**
     * Inflates a disabled hint layout to serve as a tab header; the condition decides when its
     * hint marker shows.
     */
    private View createHintView(LayoutInflater layoutInflater, int textId, FeatureHintManager.HintCondition featureSet) {
        FeatureHintLayout featureHintLayout = (FeatureHintLayout) layoutInflater.inflate(Layouts.tab_hint, this.tabControl, false);
        featureHintLayout.setFeatureSet(featureSet);
        featureHintLayout.setEnabled(false);
        ((StyledTextView) featureHintLayout.findViewById(Ids.tab_hint_text)).setText(textId);
        return featureHintLayout;
    }

    /**
     * Shows the tab group holding tab n, checked in a fixed order so the first match wins, and
     * marks the matching bottom navigation item. Tab n itself is selected afterwards by
     * selectPageInternal.
     */
    private void updateTabSet(int n) {
        // App management tabs use width -2 and every other group -1, as passed to
        // PageTabControl.setTabWidth.
        if (this.enabledTabIds.contains(n)) {
            this.tabControl.setTabWidth(-2);
        } else {
            this.tabControl.setTabWidth(-1);
        }
        // The tab bar is shown for every tab that belongs to a known group.
        boolean showTabBar = singleTabIds.contains(n) || mobileUsageTabIds.contains(n) || wifiUsageTabIds.contains(n)
                || privacyTabIds.contains(n) || this.enabledTabIds.contains(n) || networkTabIds.contains(n)
                || locationTabIds.contains(n)
                || (FeatureFlags.getInstance().isSettingsTabBarEnabled() && reserved.contains(n));
        // Settings (tab 13) shows the tab bar only when the settings tab bar flag is on.
        this.privacyTabHint.setVisibility(showTabBar ? View.VISIBLE : View.GONE);

        if (singleTabIds.contains(n)) {
            this.selectTabGroup(singleTabIds, Strings.home_title, this.homeRadio);
            this.bottomNavigation.setSelectedItem(Ids.nav_home);
            this.notifyPageFragments(12);
            this.appBarLayout.setExpanded(true, false);
        } else if (mobileUsageTabIds.contains(n)) {
            this.showTabGroup(mobileUsageTabIds, Strings.mobile_usage_title, this.mobileUsageRadio, this.mobileCardContainer, DataMode.Mobile);
            this.bottomNavigation.setSelectedItem(Ids.nav_mobile);
            this.notifyPages(mobileUsageTabIds);
        } else if (wifiUsageTabIds.contains(n)) {
            this.showTabGroup(wifiUsageTabIds, Strings.wifi_usage_title, this.wifiUsageRadio, this.wifiCardContainer, DataMode.Wifi);
            this.bottomNavigation.setSelectedItem(Ids.nav_wifi);
            this.notifyPages(wifiUsageTabIds);
        } else if (privacyTabIds.contains(n)) {
            // When the privacy intro is launched with the turn-on intent, the pending action is
            // dropped so onResume does not also run it.
            if (this.pendingAction == PendingStartupAction.TURN_ON_PRIVACY) {
                if (PrivacyIntroductionActivity.launchIfNotSeen(this, BoostNotificationManager.getActionIntent20(this))) {
                    this.pendingAction = null;
                }
            } else {
                PrivacyIntroductionActivity.launchIfNotSeen(this, null);
            }

            this.showTabGroup(privacyTabIds, ResourceMapper.resolve(PromoStringKey.SS_PRIVACY_PROTECTION), this.privacyRadio, this.privacyCardContainer, null);
            this.bottomNavigation.setSelectedItem(Ids.nav_privacy);
            this.notifyPages(privacyTabIds);
        } else if (this.enabledTabIds.contains(n)) {
            this.selectTabGroup(this.enabledTabIds, Strings.app_management_title, this.blockedAppsRadio);
            this.bottomNavigation.setSelectedItem(Ids.nav_apps);
            this.notifyPages(this.enabledTabIds);
        } else if (reserved.contains(n)) {
            this.selectTabGroup(reserved, Strings.settings_title, null);
            this.bottomNavigation.setSelectedItem(Ids.nav_settings);
        } else if (networkTabIds.contains(n)) {
            this.selectTabGroup(networkTabIds, ResourceMapper.resolve(PromoStringKey.SS_NETWORK_MBODY), this.networkRadio);
            this.notifyPages(networkTabIds);
            // The network group has no bottom navigation item, so 0 is passed to clear the
            // selection.
            this.bottomNavigation.setSelectedItem(0);
        } else if (locationTabIds.contains(n)) {
            this.selectTabGroup(locationTabIds, ResourceMapper.resolve(PromoStringKey.DREAM_LOCATION_TMBODY), this.locationRadio);
            this.notifyPages(locationTabIds);
            this.bottomNavigation.setSelectedItem(Ids.nav_location);
        }
    }

    /**
     * App management tabs whose group may change; selectPageInternal rebuilds the group before
     * showing one of them.
     */
    private static boolean isBlockingTab(int n) {
        return n == 5 || n == 6 || n == 7 || n == 10;
    }

    private void showHomeTab() {
        this.showHomeTabWithCards(null);
    }

    private boolean isOnAppManagementTab() {
        return this.pagerAdapter.tabIds == this.enabledTabIds;
    }

    /**
     * Stores the card category and then opens tab 12, so the home fragment can read it through
     * getCardSet.
     */
    private void showHomeTabWithCards(CardRegistry.CardCategory cardCategory) {
        this.setCardSet(cardCategory);
        this.selectPage(12, false);
    }

    /**
     * Removes a sunset card only if it is still in the stack; onPause is sent first only while
     * resumed, keeping its lifecycle calls paired, then the card is destroyed and detached.
     */
    private void removeSunsetCard(LinearLayout linearLayout, SunsetCard sunsetCard, View view) {
        if (linearLayout.indexOfChild(sunsetCard) >= 0) {
            if (resumed) {
                sunsetCard.onPause();
            }
            sunsetCard.onDestroy();
            linearLayout.removeView(sunsetCard);
        }
    }

    /**
     * Month picker listener: hands the range to the apps usage fragment of the mobile or Wi-Fi
     * group; other groups ignore it.
     */
    private void forwardUsageSummary(TimeSpan timeSpan) {
        if (this.pagerAdapter.tabIds == mobileUsageTabIds) {
            if (this.mobileBlockedFragment != null) {
                this.mobileBlockedFragment.setUsageRange(timeSpan);
            }
        } else if (this.pagerAdapter.tabIds == wifiUsageTabIds && this.wifiBlockedFragment != null) {
            this.wifiBlockedFragment.setUsageRange(timeSpan);
        }
    }

    /**
     * Redirects unavailable tabs before selecting: privacy tabs, DNS, Wi-Fi scan and location go
     * home when off, and without mobile data mobile tabs 1, 2, 6 and 8 become their Wi-Fi twins 3,
     * 4, 7 and 9. Example: tab 8 on a Wi-Fi-only device shows 9.
     */
    private void selectPageInternal(int n, boolean bl) {
        if ((n == 11 || n == 15) && BoostManager.isPrivacyDisabled()) {
            n = 12;
        }
        if (n == 14 && !FeatureFlags.isDnsEnabled()) {
            n = 12;
        }
        if (n == 16 && !FeatureFlags.isWifiScanEnabled()) {
            n = 12;
        }
        if (n == 17 && !CountryManager.isAvailable()) {
            n = 12;
        }

        if (!ActivityTransitions.hasMobileData(this)) {
            if (n == 1) {
                n = 3;
            } else if (n == 2) {
                n = 4;
            } else if (n == 6) {
                n = 7;
            } else if (n == 8) {
                n = 9;
            }
        }

        // The group is rebuilt when a blocking tab's group changed or the tab is not in the
        // current group; && binds tighter than ||, so refreshTabIds runs only for blocking tabs. A
        // group change always jumps without animation.
        if (isBlockingTab(n) && this.refreshTabIds() || !this.pagerAdapter.tabIds.contains(n)) {
            this.updateTabSet(n);
            this.invalidateOptionsMenu();
            bl = false;
        }

        // getPosition maps the tab id to its pager position in the current list.
        this.viewPager.setCurrentItem(this.pagerAdapter.getPosition(n), bl);
        // Intros are offered only once resumed, and the app management intro only when no unlock
        // dialog was requested.
        if (this.resumed && !this.maybeShowPendingIntro()) {
            this.maybeShowAppManagementIntro();
        }
    }

    /**
     * Opens the report of the scan card inside the mobile container.
     */
    private void scanMobileSavings() {
        ((ScanCard) mobileCardContainer.findViewById(Ids.mobile_scan_card)).openReport();
    }

    /**
     * Opens the report of the scan card inside the privacy container.
     */
    private void scanPrivacy() {
        ((ScanCard) privacyCardContainer.findViewById(Ids.privacy_scan_card)).openReport();
    }

    /**
     * Sets the toolbar title for a string resource, tinted with actionBarAlpha; the second
     * argument forces a redraw when unchanged. Home shows the logo at that alpha unless a
     * destination title is set. Returns false when nothing was done.
     */
    private boolean setActionBarTitle(int n, boolean bl) {
        if (n == this.currentTitleRes && !bl) {
            return false;
        }
        this.currentTitleRes = n;
        ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            if (n == Strings.home_title) {
                if (this.pendingDestinationTitle != null) {
                    int n2 = ContextCompat.getColor(this, Colors.title_text);
                    SpannableString spannableString = new SpannableString(this.pendingDestinationTitle);
                    // Keeps the title colour's red, green and blue and replaces only its alpha, so
                    // the title fades with the app bar.
                    spannableString.setSpan(new ForegroundColorSpan(Color.argb(this.actionBarAlpha, Color.red(n2), Color.green(n2), Color.blue(n2))), 0, spannableString.length(), 33);
                    supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO);
                    supportActionBar.setTitle(spannableString);
                } else {
                    supportActionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO);
                    if (this.actionBarIcon != null) {
                        this.actionBarIcon.setAlpha(this.actionBarAlpha);
                    }
                    supportActionBar.setLogo(this.actionBarIcon);
                }
            } else {
                int n3 = ContextCompat.getColor(this, Colors.title_text);
                SpannableString spannableString = new SpannableString(this.getString(n));
                spannableString.setSpan(new ForegroundColorSpan(Color.argb(this.actionBarAlpha, Color.red(n3), Color.green(n3), Color.blue(n3))), 0, spannableString.length(), 33);
                supportActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE, ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_USE_LOGO);
                supportActionBar.setTitle(spannableString);
            }
        }
        return true;
    }

    /**
     * Opens the report of the scan card inside the Wi-Fi container.
     */
    private void scanWifiSavings() {
        ((ScanCard) wifiCardContainer.findViewById(Ids.wifi_scan_card)).openReport();
    }

    /**
     * Redraws the title only when the alpha really changed, since this runs on each app bar
     * animation step.
     */
    private void setActionBarAlpha(int n) {
        if (this.actionBarAlpha != n) {
            this.actionBarAlpha = n;
            this.setActionBarTitle(this.currentTitleRes, true);
        }
    }

    /**
     * Scrolls the first RequestsFragment found to its header, and only if the activity is still resumed and
     * tab 15 is current when the posted call runs.
     */
    private void notifyHomeFragmentRefresh() {
        if (this.resumed && this.pagerAdapter.getTabId(this.viewPager.getCurrentItem()) == 15) {
            for (Fragment fragment : this.getSupportFragmentManager().getFragments()) {
                if (!(fragment instanceof RequestsFragment)) continue;
                ((RequestsFragment) fragment).scrollToHeader();
                break;
            }
        }
    }

    /**
     * Rebuilds the app management tabs and copies them into the same list object when they differ,
     * returning true, so == checks still match. Example: losing mobile data turns [5, 10, 6, 7]
     * into [5, 10, 7].
     */
    boolean refreshTabIds() {
        List<Integer> newTabIds = buildTabIds();
        if (!this.enabledTabIds.equals(newTabIds)) {
            this.enabledTabIds.clear();
            this.enabledTabIds.addAll(newTabIds);
            return true;
        }

        return false;
    }

    /**
     * When savings are available and the mobile switch is allowed, checks the mobile savings
     * toggle; otherwise requests the savings permission if it is needed.
     */
    private void showVpnApprovalIfNeeded() {
        if (!FeatureFlags.isSavingsUnavailable() && !BoostManager.isSavingsSwitchDisabledOnMobile()) {
            ((ToggleButton) mobileCardContainer.findViewById(Ids.savings_toggle)).setChecked(true);
        } else if (FeatureFlags.getSavingsPermission().isNeeded()) {
            FeatureFlags.getSavingsPermission().request(this);
        }
    }

    /**
     * Enables the back callback while the drawer is open or a back target exists and disables it
     * otherwise; setEnabled is called only on a change.
     */
    private void updateDrawerBackCallback() {
        boolean bl = this.drawerLayout.isDrawerOpen(Gravity.START) || this.restartDrawerTarget >= 0;
        if (bl != this.backCallback.isEnabled()) {
            this.backCallback.setEnabled(bl);
        }
    }

    /**
     * Acts only if still resumed and on the privacy group. With privacy on, it opens the add-time
     * ad when the timer can take more time; with privacy off, it turns the privacy switch card on.
     */
    private void turnOnPrivacy() {
        if (resumed && pagerAdapter.tabIds == privacyTabIds) {
            if (com.opera.max.ui.v2.UiUtils.isPrivacyEnabled(this)) {
                if (BoostTimerManager.getInstance().getTimer().canAddTime()) {
                    RVAdActivity.launch(this, AdTypes.AdType.AddPrivacyTime);
                }
            } else {
                ((PrivacySwitchCardProxy) privacyCardContainer.findViewById(Ids.privacy_switch_card)).enableSwitch();
            }
        }
    }

    /**
     * Redraws the drawer connection row and the header location button from the VPN state and the
     * country data. The inputs are compared with those last drawn, and nothing is redrawn when
     * they match.
     */
    private void refreshConnectionState() {
        VpnStateController.State state = VpnStateController.getInstance(this).getState();
        CountryManager locationManager = CountryManager.getInstance();
        boolean locationsEnabled = CountryManager.isAvailable();
        String freeCountryId;
        boolean aliasBlocking;
        CountryFlag extraCountry;
        if (locationsEnabled) {
            // With locations on, asks for a country refresh and reads the chosen VPN country id,
            // its failing state and the current country.
            CountryManager.requestSpdyCountryRefresh();
            freeCountryId = locationManager.getVpnCountryId();
            // Passed to loadDrawable; true only when a country is chosen and CountryManager
            // reports failing.
            aliasBlocking = freeCountryId != null && locationManager.isFailing();
            extraCountry = locationManager.getCurrentCountry();
        } else {
            extraCountry = null;
            freeCountryId = null;
            aliasBlocking = false;
        }
        CountryFlag spdyCountry;
        // The fallback country is used only when locations are on and neither a chosen nor a
        // current country id exists.
        if (CountryManager.isAvailable() && freeCountryId == null && locationManager.getCurrentCountryId() == null) {
            spdyCountry = locationManager.getSpdyCountry();
        } else {
            spdyCountry = null;
        }
        String spdyCountryId = spdyCountry != null ? spdyCountry.getId() : null;
        // Snapshot key, built only when both the current country and the chosen id exist. Example:
        // country code "de" with id "7" gives "de:7"; otherwise null.
        String countryId = freeCountryId != null && extraCountry != null ? extraCountry.getCountryCode() + ":" + freeCountryId : null;
        // True when any input differs from the previous call.
        if (this.tabStateSnapshot.update(state, countryId, spdyCountryId, aliasBlocking)) {
            VpnStateController.State connected = VpnStateController.State.CONNECTED;
            if (state == connected) {
                this.drawerVpnToggle.setCheckedDirect(true);
                if (CountryManager.isAvailable()) {
                    String locationName;
                    Drawable locationDrawable;
                    // Label and icon come from the chosen country if present, else from the
                    // fallback country, else the best location text and icon.
                    if (extraCountry != null && freeCountryId != null) {
                        locationName = extraCountry.getCountryName();
                        locationDrawable = extraCountry.loadDrawable(UiUtils.getDimensionPixelSize2(Dimens.location_icon_size), aliasBlocking);
                    } else if (spdyCountry != null) {
                        locationName = spdyCountry.getCountryName();
                        locationDrawable = spdyCountry.getDrawable(UiUtils.getDimensionPixelSize2(Dimens.location_icon_size));
                    } else {
                        locationName = this.getString(ResourceMapper.resolve(PromoStringKey.DREAM_BEST_LOCATION_HEADER));
                        locationDrawable = DrawableHelper.getTintedDrawable(this, Drawables.best_location,
                                Dimens.location_icon_size, Colors.connected_text);
                    }

                    SpannableStringBuilder sspan = new SpannableStringBuilder(locationName);
                    sspan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, Colors.connected_text)),
                            0, sspan.length(), 33);

                    this.drawerLocationContainer.setVisibility(View.VISIBLE);
                    this.drawerHomeRadio.setText(sspan);
                    // A null flag drawable falls back to the connected icon.
                    if (locationDrawable != null) {
                        this.drawerHomeRadio.setIconDrawable(locationDrawable);
                    } else {
                        this.drawerHomeRadio.setIcon(Drawables.vpn_connected);
                    }
                    // The row opens the location tab only when connected with locations on;
                    // otherwise it is not clickable.
                    this.drawerBackgroundContainer.setClickable(true);
                } else {
                    this.drawerLocationContainer.setVisibility(View.GONE);
                    this.drawerHomeRadio.setText(Strings.connected);
                    this.drawerHomeRadio.setIcon(Drawables.vpn_connected);
                    this.drawerBackgroundContainer.setClickable(false);
                }
            } else {
                this.drawerVpnToggle.setCheckedDirect(false);
                this.drawerLocationContainer.setVisibility(View.GONE);
                this.drawerHomeRadio.setText(Strings.disconnected);
                this.drawerHomeRadio.setIcon(Drawables.vpn_disconnected);
                this.drawerBackgroundContainer.setClickable(false);
            }
            // Header button: when connected it shows the location and its flag on the connected
            // background; in any other state it shows "connect" with a power icon in the secondary
            // colour.
            if (CountryManager.isAvailable()) {
                int iconSize = Dimens.location_icon_size;
                int headerImage;
                int headerTextColor;
                String headerText;
                Drawable headerDrawable;
                if (state == connected) {
                    headerImage = Drawables.location_button_connected;
                    headerTextColor = Colors.title_text;
                    if (extraCountry != null && freeCountryId != null) {
                        headerText = extraCountry.getCountryName();
                        headerDrawable = extraCountry.loadDrawable(UiUtils.getDimensionPixelSize2(iconSize), aliasBlocking);
                    } else if (spdyCountry != null) {
                        headerText = spdyCountry.getCountryName();
                        headerDrawable = spdyCountry.getDrawable(UiUtils.getDimensionPixelSize2(iconSize));
                    } else {
                        headerText = getString(ResourceMapper.resolve(PromoStringKey.DREAM_BEST_LOCATION_HEADER));
                        headerDrawable = DrawableHelper.getTintedDrawable(this, Drawables.best_location, iconSize, Colors.title_text);
                    }
                } else {
                    headerImage = Drawables.location_button_disconnected;
                    headerTextColor = Colors.secondary_text;
                    headerText = getString(Strings.connect);
                    headerDrawable = DrawableHelper.getTintedDrawable(this, Drawables.power, iconSize, headerTextColor);
                }

                this.connectionStatusText.setBackgroundResource(headerImage);
                this.connectionStatusText.setTextColor(ContextCompat.getColor(this, headerTextColor));
                this.connectionStatusText.setText(headerText);
                DrawableHelper.setCompoundDrawable(connectionStatusText, headerDrawable, DrawableHelper.DrawablePosition.START);
            }
        }
    }

    /**
     * Checks the savings toggle inside the Wi-Fi card container.
     */
    private void turnOnWifiSavings() {
        ((ToggleButton) wifiCardContainer.findViewById(Ids.savings_toggle)).setChecked(true);
    }

    /**
     * Rewrites the VIP drawer entry when the plan tier changed: an upgrade label for Basic, a plan
     * label for Freemium, Premium and PremiumPlus. Does nothing when premium is disabled.
     */
    private void refreshPlanLabel() {
        if (BuildFlags.isPremiumDisabled()) {
            return;
        }
        PlanManager.PlanTier tier = PlanManager.getInstance().getPlanTier();
        if (lastPlanTier != tier) {
            lastPlanTier = tier;
            switch (tier) {
                case Basic:
                    vipRadio.setText(ResourceMapper.resolve(PromoStringKey.DREAM_UPGRADE_TO_PREMIUM_HEADER));
                    break;
                case Freemium:
                case Premium:
                case PremiumPlus:
                    vipRadio.setText(ResourceMapper.resolve(PromoStringKey.DREAM_YOUR_PLAN_MBODY));
                    break;
                default:
                    break;
            }
        }
    }

    private void onFinishClicked(View view) {
        this.finish();
    }

    /**
     * Listener for the drawer VPN switch; the switch's checked state is set later by
     * refreshConnectionState.
     */
    private boolean onVpnToggleRequested(ToggleButton toggleButton) {
        this.toggleVpnFromDrawer();

        return false;
    }

    /**
     * Clears the field only for the same dialog, so a newer rationale dialog is not forgotten when
     * an older one is dismissed.
     */
    void clearDrawerDialog(AlertDialog alertDialog) {
        if (drawerDialog == alertDialog) {
            drawerDialog = null;
        }
    }

    /**
     * Runs the cleanup and then dismisses; the button index is unused.
     */
    private static void runAndDismiss(Runnable runnable, final DialogInterface dialog, int n) {
        runnable.run();
        dialog.dismiss();
    }

    /**
     * Dismiss listener of the usage access dialog; only runs the cleanup.
     */
    private static void runOnly(Runnable runnable, DialogInterface dialogInterface) {
        runnable.run();
    }

    private static void runOnlyOnDismiss(Runnable runnable, DialogInterface dialogInterface) {
        runnable.run();
    }

    /**
     * Clears the field only if it still points at this dialog.
     */
    private void clearPendingDialog(AlertDialog alertDialog) {
        if (this.pendingDialog == alertDialog) {
            this.pendingDialog = null;
        }
    }

    /**
     * Drops the privacy cards reference only if this instance is the one stored.
     */
    @Override
    public void onDetachCards(CardsFragment2 cardsFragment2) {
        if (this.privacyFragment == cardsFragment2) {
            this.privacyFragment = null;
        }
    }

    /**
     * Maps bottom bar items to tabs; an unknown item gives 0 and is ignored. Tapping the selected
     * item again resets the group's pages and collapses the app bar; the usage and privacy groups
     * do that only when their main fragment exists.
     */
    @Override
    public void onNavigationItemSelected(int itemId, boolean reselected) {
        int tabId;
        if (itemId == Ids.nav_home) {
            tabId = 12;
        } else if (itemId == Ids.nav_location) {
            tabId = 17;
        } else if (itemId == Ids.nav_mobile) {
            tabId = 1;
        } else if (itemId == Ids.nav_wifi) {
            tabId = 3;
        } else if (itemId == Ids.nav_privacy) {
            tabId = 11;
        } else if (itemId == Ids.nav_apps) {
            tabId = 10;
        } else if (itemId == Ids.nav_settings) {
            tabId = 13;
        } else {
            tabId = 0;
        }
        if (tabId > 0) {
            selectPage(tabId, false);
            if (reselected) {
                if (tabId == 1) {
                    if (mobileUsageFragment != null) {
                        notifyPages(mobileUsageTabIds);
                        appBarLayout.setExpanded(false, true);
                    }
                } else if (tabId == 3) {
                    if (wifiUsageFragment != null) {
                        notifyPages(wifiUsageTabIds);
                        appBarLayout.setExpanded(false, true);
                    }
                } else if (tabId == 11) {
                    if (privacyFragment != null) {
                        notifyPages(privacyTabIds);
                        appBarLayout.setExpanded(false, true);
                    }
                } else if (tabId == 12) {
                    notifyPageFragments(12);
                    appBarLayout.setExpanded(false, true);
                } else if (tabId == 10) {
                    notifyPages(enabledTabIds);
                    appBarLayout.setExpanded(false, true);
                } else if (tabId == 13) {
                    notifyPages(reserved);
                    appBarLayout.setExpanded(false, true);
                }
            }
        }
    }

    /**
     * Leaves app management for home when usage access now needs to be requested.
     */
    @Override
    public void onUsageAccessChanged() {
        if (this.isOnAppManagementTab() && UsageAccessHelper.getInstance().needsRequest()) {
            this.showHomeTab();
        }
    }

    @Override
    public void onSettingsStarted(SettingsFragment settingsFragment) {
        if (this.settingsFragment == settingsFragment) {
            this.settingsFragment = null;
        }
    }

    /**
     * Hands the current card filter to the home fragment as soon as it attaches.
     */
    @Override
    public void onAttachCards(CardsFragment cardsFragment) {
        this.homeFragment = cardsFragment;
        cardsFragment.setCardFilter(this.currentPlanInfo);
    }

    /**
     * Clears the mobile or Wi-Fi apps usage reference only when it still points at this fragment.
     */
    @Override
    public void onFragmentDetached(AppsUsageFragment appsUsageFragment) {
        switch (appsUsageFragment.getCategory()) {
            case Mobile: {
                if (this.mobileBlockedFragment == appsUsageFragment) {
                    this.mobileBlockedFragment = null;
                }
                break;
            }
            case Wifi: {
                if (this.wifiBlockedFragment == appsUsageFragment) {
                    this.wifiBlockedFragment = null;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Read back by the home fragment through getCardSet.
     */
    public void setCardSet(CardRegistry.CardCategory cardCategory) {
        this.currentCardSet = cardCategory;
    }

    /**
     * A DNS fragment created while its tab is already current gets its show-all state at once;
     * later changes come from onTabSettled.
     */
    @Override
    public void register(app.dns.AppListFragment dnsPickerFragment) {
        this.dnsFragment = dnsPickerFragment;
        if (this.pagerAdapter != null) {
            dnsPickerFragment.setShowAll(this.pagerAdapter.getTabId(this.viewPager.getCurrentItem()) == 14);
        }
    }

    /**
     * Shows the location list at attach time only when the location tab is current.
     */
    @Override
    public void onFragmentCreated(VpnFragment vpnFragment) {
        this.locationFragment = vpnFragment;
        if (this.pagerAdapter != null) {
            vpnFragment.setLocationsVisible(this.pagerAdapter.getTabId(this.viewPager.getCurrentItem()) == 17);
        }
    }

    /**
     * Returns and removes the arguments stored for a tab, so each bundle is used once; null when
     * none were stored.
     */
    public Bundle takeBundle(int n) {
        Bundle bundle = this.pendingBundles.get(n);
        if (bundle != null) {
            this.pendingBundles.remove(n);
        }
        return bundle;
    }

    /**
     * Stores the timeline for its network and enables snapping only when that network's daily tab
     * is current.
     */
    @Override
    public void onFragmentAttached(TimelineFragment timelineFragment) {
        switch (timelineFragment.getTimelineType()) {
            case Mobile: {
                this.mobileUsageFragment = timelineFragment;
                if (this.pagerAdapter != null) {
                    timelineFragment.setSnapEnabled(this.pagerAdapter.getTabId(this.viewPager.getCurrentItem()) == 1);
                }
                break;
            }
            case Wifi: {
                this.wifiUsageFragment = timelineFragment;
                if (this.pagerAdapter != null) {
                    timelineFragment.setSnapEnabled(this.pagerAdapter.getTabId(this.viewPager.getCurrentItem()) == 3);
                }
                break;
            }
            default:
                break;
        }
    }

    public CardRegistry.CardCategory getCardSet() {
        return this.currentCardSet;
    }

    /**
     * Timeline callback: moves the month picker to the chosen time.
     */
    @Override
    public void onTimeSelected(long time) {
        Preconditions.check(this.monthPicker != null);
        if (this.monthPicker != null) {
            this.monthPicker.setSelectedTime(time);
        }
    }

    /**
     * Leaves a tab the user did not unlock: app requests falls back to privacy cards, DNS to Wi-Fi
     * scan when that is enabled, Wi-Fi scan stays, and anything else goes home.
     */
    @Override
    public void onUnlockDeclined() {
        int n = this.pagerAdapter.getTabId(this.viewPager.getCurrentItem());
        if (n == 15) {
            this.selectPage(11, true);
        } else if (n == 14 && FeatureFlags.isWifiScanEnabled()) {
            this.selectPage(16, true);
        } else if (n != 16) {
            showHomeTab();
        }
    }

    /**
     * Timeline callback: moves the day picker to the given time.
     */
    @Override
    public void onTimeChanged(long time) {
        Preconditions.check(this.dayPicker != null);
        if (this.dayPicker != null) {
            this.dayPicker.setSelectedTime(time);
        }
    }

    @Override
    public void onDetachCards(CardsFragment cardsFragment) {
        if (this.homeFragment == cardsFragment) {
            this.homeFragment = null;
        }
    }

    /**
     * Closes the drawer and stores the clicked id for onDrawerClosed to run.
     */
    public void drawerItemClicked(View rb2) {
        this.drawerLayout.closeDrawer(Gravity.START);
        this.pendingDrawerItemId = rb2.getId();
    }

    /**
     * Stores the Wi-Fi scan fragment and tells it whether its tab is current.
     */
    @Override
    public void attachFragment(WifiFragment wifiFragment) {
        this.networkFragment = wifiFragment;
        if (this.pagerAdapter != null) {
            wifiFragment.onDataChanged(this.pagerAdapter.getTabId(this.viewPager.getCurrentItem()) == 16);
        }
    }

    @Override
    public void onFragmentDetached(VpnFragment vpnFragment) {
        if (this.locationFragment == vpnFragment) {
            this.locationFragment = null;
        }
    }

    /**
     * Accepting the unlock dialog opens PremiumActivity; the tab stays as it is.
     */
    @Override
    public void onUnlockAccepted() {
        PremiumActivity.start(this);
    }

    @Override
    public void unregister(app.dns.AppListFragment dnsPickerFragment) {
        if (this.dnsFragment == dnsPickerFragment) {
            this.dnsFragment = null;
        }
    }

    public void setAppBarExpanded(boolean bl, boolean bl2) {
        this.appBarLayout.setExpanded(bl, bl2);
    }

    @Override
    public void onSettingsCreated(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public void detachFragment(WifiFragment wifiFragment) {
        if (this.networkFragment == wifiFragment) {
            this.networkFragment = null;
        }
    }

    @Override
    public void onFragmentDetached(TimelineFragment timelineFragment) {
        switch (timelineFragment.getTimelineType()) {
            case Mobile: {
                if (this.mobileUsageFragment == timelineFragment) {
                    this.mobileUsageFragment = null;
                }
                break;
            }
            case Wifi: {
                if (this.wifiUsageFragment == timelineFragment) {
                    this.wifiUsageFragment = null;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Clears stored arguments and sets back to return home (12) unless home itself is chosen, then
     * selects. Example: selecting tab 3 makes back return to tab 12.
     */
    public void selectPage(int n, boolean bl) {
        this.pendingBundles.clear();
        this.restartDrawerTarget = n == 12 ? -1 : 12;
        this.updateDrawerBackCallback();
        this.selectPageInternal(n, bl);
    }

    /**
     * Like selectPage, but keeps a bundle for tab n and sets an explicit back target.
     */
    public void selectPageWithArgs(int n, boolean bl, Bundle bundle, int tabId) {
        this.pendingBundles.put(n, bundle);
        this.restartDrawerTarget = tabId;
        this.updateDrawerBackCallback();
        this.selectPageInternal(n, bl);
    }

    /**
     * Forwards the configuration change so the drawer toggle updates as well.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        this.drawerToggle.onConfigurationChanged(configuration);
    }

    /**
     * Builds the screen. Sunset mode and blocked devices finish early; then settings are prepared,
     * the drawer and views built, the pager and pickers created, home shown, and the launch intent
     * handled last, once the pager exists.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        ActivityInit.process(this);
        ActivityHook.attach(this);
        super.onCreate(bundle);
        // In sunset mode only the sunset screen is shown; onDestroy checks the same flag and skips
        // its cleanup.
        if (Sunset.isActive()) {
            SunsetActivity.launch(this, false);
            this.finish();
            return;
        }
        ActivityRegistry.getInstance().register(1, this);
        PreinstallDiscovery.check(this);
        String deviceFilter = BuildSettings.MANUFACTURER_RESTRICTION;
        // Finishes when a manufacturer restriction is set and the device's manufacturer differs,
        // ignoring case, or when the device is blocked; the blocked dialog then opens.
        if (!TextUtils.isEmpty(deviceFilter) && !deviceFilter.equalsIgnoreCase(Build.MANUFACTURER) || FirstConnectionManager.getInstance().isImeiBlocked()) {
            this.finish();
            DialogDeviceBlockedActivity.launch(this);
            return;
        }
        // mutate gives this activity its own drawable state, so setAlpha in setActionBarTitle does
        // not change other users of the same logo.
        this.actionBarIcon = DrawableHelper.getDrawable(this, Drawables.logo);
        this.actionBarIcon.mutate();
        this.restartDrawerTarget = -1;
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.MAIN_SCREEN);
        Intent intent = this.getIntent();
        if (intent != null) {
            // When this flag bit is set, the three navigation extras are removed, so
            // handleLaunchIntent at the end of onCreate finds no destination.
            if ((intent.getFlags() & 1048576) == 1048576) {
                intent.removeExtra("com.opera.max.mad");
                intent.removeExtra("com.opera.max.global.extra.destination");
                intent.removeExtra("operaMaxUri");
            }
            // Code 4 asks for the VPN approval dialog after resume unless the user turned that
            // off.
            if (intent.getIntExtra("com.opera.max.mad", -1) == 4 && !AppSettings.getInstance(this).dontShowVpnApprovalOnReboot.getValue()) {
                this.postResumeAction = PostResumeAction.VPN_APPROVAL_DIALOG;
            }
        }
        PreinstallHandler buildFlags = PreinstallHandler.getInstance(this);
        // A preinstalled build that disables first run marks it as already shown.
        if (buildFlags.isInstalled() && buildFlags.getSettings().disableFre) {
            SettingsFacade.getSettings().setSetting(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, true);
        }
        if (!SettingsFacade.isAutoStartEnabled(this)) {
            SettingsFacade.enableAutoStart(this, true, true);
        }
        BoostUIService.start(this);
        WebUsageManager.init(this);
        this.setContentView(Layouts.main_activity);
        ((TextView) this.findViewById(Ids.app_title)).setText(!BoostManager.isPrivacyDisabled()
                ? ResourceMapper.resolve(PromoStringKey.DREAM_PRIVACY_VPN_AND_DATA_SAVER_OPT) : Strings.short_app_name);
        this.toolbar = this.findViewById(Ids.toolbar);
        this.setSupportActionBar(this.toolbar);
        // The drawer is built before showHomeTab, which checks one of its entries.
        initDrawer(this.toolbar);
        initViews();
        this.viewPager = this.findViewById(Ids.view_pager);
        // Keeps up to three pages on each side of the current one alive.
        this.viewPager.setOffscreenPageLimit(3);
        this.tabControl = this.findViewById(Ids.page_tabs);
        this.findViewById(Ids.page_tabs_scroll).setNestedScrollingEnabled(true);
        this.pagerAdapter = new TabPagerAdapter();
        this.viewPager.setAdapter(this.pagerAdapter);
        this.pagerShadowView = this.findViewById(Ids.pager_shadow);
        this.viewPager.addOnPageChangeListener(this.pageChangeListener);

        DataMode currentDataType = currentDataType();
        // One inflater builds the pickers and all tab hint views, each inflated against the tab
        // control without attaching.
        final LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        this.dayPicker = (DayPicker) layoutInflater.inflate(Layouts.day_picker, this.tabControl, false);
        this.dayPicker.setListener(this::applyUsageSummary);
        this.dayPicker.setUpDefault(currentDataType);
        this.monthPicker = (MonthPicker) layoutInflater.inflate(Layouts.month_picker, this.tabControl, false);
        this.monthPicker.setListener(this::forwardUsageSummary);
        this.monthPicker.setUpDefault(currentDataType);
        // The month picker starts disabled.
        this.monthPicker.setEnabled(false);
        this.bottomNavigation = this.findViewById(Ids.bottom_navigation);
        this.bottomNavigation.setListener(this);
        // Home is shown before the hint views exist; the home group uses no header view.
        this.showHomeTab();

        // Hint views are created only for enabled features; the others stay null.
        this.savingsBlockingPage = this.createHintView(layoutInflater, Strings.savings_apps_label, FeatureHintManager.Feature.AppSavingsBlocking.toConditionAt(1));
        if (!BoostManager.isPrivacyDisabled()) {
            this.privacyPage = this.createHintView(layoutInflater, Strings.privacy_label, FeatureHintManager.Feature.Privacy.toConditionAt(1));
            this.appPrivacyPage = this.createHintView(layoutInflater, Strings.app_management_title, FeatureHintManager.Feature.AppPrivacyBlocking.toConditionAt(1));
        }
        if (ActivityTransitions.hasMobileData(this)) {
            this.mobileBlockingPage = this.createHintView(layoutInflater, Strings.mobile_label, FeatureHintManager.Feature.AppMobileBlocking.toConditionAt(1));
        }
        this.wifiBlockingPage = this.createHintView(layoutInflater, Strings.wifi_label, FeatureHintManager.Feature.AppWifiBlocking.toConditionAt(1));
        this.backgroundBlockingPage = this.createHintView(layoutInflater, Strings.background_label, FeatureHintManager.Feature.AppBackgroundBlocking.toConditionAt(1));
        this.usageAllTimePage = this.createHintView(layoutInflater, Strings.all_time_label, FeatureHintManager.NONE);
        if (FeatureFlags.isDnsEnabled()) {
            this.dnsPage = this.createHintView(layoutInflater, ResourceMapper.resolve(PromoStringKey.DREAM_DNS_PROVIDER_HEADER), FeatureHintManager.Feature.DNSPicker.toConditionAt(1));
        }
        if (FeatureFlags.isWifiScanEnabled()) {
            this.wifiScanPage = this.createHintView(layoutInflater, Strings.wifi_label, FeatureHintManager.Feature.WiFiScan.toConditionAt(1));
        }

        // onTabSettled restarts the tracking timer and tells each fragment whether its tab is now
        // current; DNS and app requests may then offer the unlock dialog.
        this.tabControl.setListener(new PageTabControl.TabListener() {
            @Override
            public void onTabChanged(int position) {
            }

            @Override
            public void onTabScrollStarted(int position, View view) {
            }

            @Override
            public void onTabSettled(int position, View view) {
                int tabId = MainActivity.this.pagerAdapter.getTabId(position);
                MainActivity.this.pageChangeTimer.schedule(1000L);
                if (MainActivity.this.mobileUsageFragment != null) {
                    MainActivity.this.mobileUsageFragment.setSnapEnabled(tabId == 1);
                }
                if (MainActivity.this.wifiUsageFragment != null) {
                    MainActivity.this.wifiUsageFragment.setSnapEnabled(tabId == 3);
                }
                if (MainActivity.this.privacyFragment != null) {
                    MainActivity.this.privacyFragment.setTimelineActive(tabId == 11);
                }
                if (MainActivity.this.networkFragment != null) {
                    MainActivity.this.networkFragment.onDataChanged(tabId == 16);
                }
                if (MainActivity.this.dnsFragment != null) {
                    MainActivity.this.dnsFragment.setShowAll(tabId == 14);
                }
                if (MainActivity.this.locationFragment != null) {
                    MainActivity.this.locationFragment.setLocationsVisible(tabId == 17);
                }
                if (tabId == 15 || tabId == 14) {
                    MainActivity.this.maybeShowPendingIntro();
                }
            }
        });
        // Fragments that attached while home was set up get the same current-tab flags once here.
        if (this.mobileUsageFragment != null) {
            this.mobileUsageFragment.setSnapEnabled(this.pagerAdapter.getTabId(this.viewPager.getCurrentItem()) == 1);
        }
        if (this.wifiUsageFragment != null) {
            this.wifiUsageFragment.setSnapEnabled(this.pagerAdapter.getTabId(this.viewPager.getCurrentItem()) == 3);
        }
        if (this.privacyFragment != null) {
            this.privacyFragment.setTimelineActive(this.pagerAdapter.getTabId(this.viewPager.getCurrentItem()) == 11);
        }
        if (this.networkFragment != null) {
            this.networkFragment.onDataChanged(this.pagerAdapter.getTabId(this.viewPager.getCurrentItem()) == 16);
        }
        if (this.dnsFragment != null) {
            this.dnsFragment.setShowAll(this.pagerAdapter.getTabId(this.viewPager.getCurrentItem()) == 14);
        }
        if (this.locationFragment != null) {
            this.locationFragment.setLocationsVisible(this.pagerAdapter.getTabId(this.viewPager.getCurrentItem()) == 17);
        }

        this.refreshConnectionState();
        // Removes then re-adds the back callback so it is registered once, starting from the state
        // updateDrawerBackCallback computed.
        this.backCallback.remove();
        this.updateDrawerBackCallback();
        this.getOnBackPressedDispatcher().addCallback(this, this.backCallback);
        NotificationReporter.getInstance().start();
        CountryManager.getInstance().refreshFlags(false);
        // Handled last because navigation needs the pager and adapter built above.
        this.handleLaunchIntent(this.getIntent());
    }

    /**
     * Cancels timers, detaches the pager listener, sends REMOVE to the cards and clears this
     * activity's registry slot before the superclass runs.
     */
    @Override
    protected void onDestroy() {
        if (Sunset.isActive()) {
            super.onDestroy();
            return;
        }
        this.pageChangeTimer.cancel();
        this.shadowTimer.cancel();
        ViewPager pager = this.viewPager;
        if (pager != null) {
            pager.removeOnPageChangeListener(this.pageChangeListener);
        }
        this.dispatchLifecycle(VisibilityListener.Action.REMOVE);
        ActivityRegistry.getInstance().register(1, null);
        super.onDestroy();
    }

    /**
     * The menu key toggles the drawer unless no-menu mode is on, and is consumed either way.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!this.drawerNoMenu) {
                if (this.drawerLayout.isDrawerOpen(Gravity.START)) {
                    this.drawerLayout.closeDrawer(Gravity.START);
                } else {
                    this.drawerLayout.openDrawer(Gravity.START);
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Replaces the intent, drops stored arguments, logs notification launches, handles navigation
     * and then resets the current tab's page.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
        this.pendingBundles.clear();
        if (intent.hasExtra("notification_launched_activity")) {
            this.getIntent().removeExtra("notification_launched_activity");
            Analytics.track(AnalyticsEvent.MASTER_NOTIFICATION_CLICKED);
        }
        this.handleLaunchIntent(intent);
        this.notifyPageFragments(this.pagerAdapter.getTabId(this.viewPager.getCurrentItem()));
    }

    /**
     * The drawer toggle gets the first chance at the home button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (this.drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Closes dialogs, stops the popup timer, removes each listener added in onResume and sends
     * HIDE; resumed becomes false last.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.dismissDrawerDialog();
        this.backgroundTimer.cancel();
        Dialog dialog = this.pendingDialog;
        if (dialog != null) {
            this.pendingDialog = null;
            dialog.dismiss();
        }
        CountryManager.getInstance().removeListener(this.dataListener);
        VpnStateController.getInstance(this).removeListener(this.statusListener);
        AppSettings.getInstance(this).removeListener(this.vpnStateListener);
        this.dispatchLifecycle(VisibilityListener.Action.HIDE);
        PlanManager.getInstance().removeListener(this.connectionListener);
        this.resumed = false;
    }

    /**
     * Syncs the drawer indicator once the activity has restored its state.
     */
    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        this.drawerToggle.syncState();
    }

    /**
     * Lets both permission helpers read the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AuthTypes.onRequestPermissionsResult(this, requestCode, permissions, grantResults, null);
        StringKeys.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Shows at most one prompt per resume through a chain where each step runs only while nothing
     * was shown: the introduction with the intent it continues to, consents, the privacy intro,
     * forced update, restart dialog, the PostResumeAction, the PendingStartupAction, then intros,
     * warnings and promotions. Afterwards listeners are added and the drawer mode and title
     * restored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.dispatchLifecycle(VisibilityListener.Action.SHOW);
        NotificationReporter.getInstance().start();
        AppSettings.getInstance(this).addListener(this.vpnStateListener);
        boolean modesApi = getIntent() != null && getIntent().getBooleanExtra("com.opera.max.global.extra.modes_api", false);
        boolean savingsOnly = BoostManager.isPrivacyDisabled();
        PostResumeAction action = this.postResumeAction;
        PostResumeAction approvalDirect = PostResumeAction.VPN_APPROVAL_DIRECT;
        Intent intent;
        // The introduction continues to a notification action chosen by the pending approval or by
        // the destination code; for example code 17 continues to the mobile savings intent.
        if (action == approvalDirect) {
            intent = AppSettings.defaultMode.isPrivacy() && !savingsOnly
                    ? BoostNotificationManager.getActionIntent31(this)
                    : BoostNotificationManager.getActionIntent3(this);
        } else {
            Intent launchIntent = getIntent();
            int destination = -1;
            if (launchIntent != null) {
                destination = getIntent().getIntExtra("com.opera.max.mad", -1);
            }
            intent = destination == 17 ? BoostNotificationManager.getMobileSavingsIntent(this)
                    : destination == 20 && !savingsOnly ? BoostNotificationManager.getActionIntent20(this)
                    : destination == 25 ? BoostNotificationManager.createEnableSavingsIntent(this)
                    : AppSettings.defaultMode.isPrivacy() && !savingsOnly ? BoostNotificationManager.getActionIntent19(this)
                    : BoostNotificationManager.getActionIntent35(this);
        }
        boolean shown = IntroductionActivity.showIfNeeded(this, intent, !modesApi, false);
        // Checks the premium promo first; consent is asked only when the promo did not show and no
        // charge screen consent is pending, which has its own step below.
        if (!shown && !PremiumPromoActivity.showIfEligible(this) && this.pendingAction != PendingStartupAction.SHOW_AD_CONSENT_FOR_CHARGE_SCREEN) {
            shown = AdManager.showConsentIfNeeded(this, getIntent());
        }
        if (this.pendingAction == PendingStartupAction.SHOW_AD_CONSENT_FOR_CHARGE_SCREEN) {
            if (!shown) {
                shown = AdManager.showChargeScreenConsent(this);
            }
            this.pendingAction = null;
        }
        if (!shown) {
            shown = PrivacyIntroductionActivity.launchIfPending(this, BoostNotificationManager.getActionIntent19(this));
        }
        if (!shown) {
            shown = ForceUpdateActivity.launchIfRequired(this);
        }
        // Launched at most once per instance while the application is not initialised.
        if (!shown && !BoostApplication.isInitialized() && !this.restartDialogShown2) {
            DialogRestartPhone.launch(this);
            this.restartDialogShown2 = true;
            shown = true;
        }
        // With the VPN service not ready, the rest of the chain is skipped.
        if (!shown && !VpnStateManager.isServiceReady()) {
            shown = true;
        }
        if (!shown) {
            PostResumeAction pending = this.postResumeAction;
            if (pending != null) {
                // AUTO shows the connect dialog only when disconnected; when connected nothing is
                // shown and the chain goes on.
                if (pending == PostResumeAction.AUTO) {
                    VpnStateController controller = VpnStateController.getInstance(this);
                    if (controller.isDisconnected()) {
                        this.dismissPendingDialogs();
                        controller.showPendingDialog(this, this, null);
                        shown = true;
                    }
                } else {
                    // Any pending VPN request is cancelled and the VPN stopped before approval is
                    // asked again. If no approval is needed, nothing is shown.
                    VpnStateManager.cancelPendingRequest();
                    SettingsFacade.stopVpn(this, false);
                    // Approval is asked only when needsVpnApproval reports it is needed; direct
                    // mode asks the system, and a preparation failure opens the restart dialog.
                    if (needsVpnApproval()) {
                        PostResumeAction approval = this.postResumeAction;
                        if (approval == PostResumeAction.VPN_APPROVAL_DIALOG) {
                            this.dismissPendingDialogs();
                            DialogVpnApproval.launchApproval(this, null);
                            shown = true;
                        } else if (approval == approvalDirect) {
                            this.dismissPendingDialogs();
                            try {
                                requestVpn(null);
                            } catch (VpnStateManagerUtils.VpnPreparationException e) {
                                DialogRestartPhone.launch(this);
                            }
                            shown = true;
                        }
                    }
                }
            }
        }
        // The action is dropped whether or not it ran.
        this.postResumeAction = null;
        // Counts as shown even when a privacy action was skipped because privacy is disabled, so
        // the later prompts are skipped on this resume.
        if (!shown && this.pendingAction != null) {
            if (this.drawerLayout.isDrawerOpen(Gravity.START)) {
                this.drawerLayout.closeDrawer(Gravity.START);
            }
            switch (this.pendingAction) {
                case TURN_ON_MOBILE_SAVINGS:
                    this.postTurnOnMobileSavings();
                    break;
                case TURN_ON_WIFI_SAVINGS:
                    this.postTurnOnWifiSavings();
                    break;
                case TURN_ON_PRIVACY:
                    if (!BoostManager.isPrivacyDisabled()) {
                        this.postTurnOnPrivacy();
                    }
                    break;
                case SCAN_MOBILE_SAVINGS:
                    this.postScanMobileSavings();
                    break;
                case SCAN_WIFI_SAVINGS:
                    this.postScanWifiSavings();
                    break;
                case SCAN_PRIVACY:
                    if (!BoostManager.isPrivacyDisabled()) {
                        this.postScanPrivacy();
                    }
                    break;
                case ADD_PRIVACY_TIME:
                    if (!BoostManager.isPrivacyDisabled()) {
                        RVAdActivity.launch(this, AdTypes.AdType.AddPrivacyTime);
                    }
                    break;
                case SHOW_RATIONALE_LOCATION:
                case SHOW_RATIONALE_STORAGE:
                case SHOW_RATIONALE_NOTIFICATIONS:
                    this.showPermissionRationale(this.pendingAction);
                    break;
                default:
                    break;
            }
            shown = true;
        }
        this.pendingAction = null;
        if (!shown) {
            shown = this.maybeShowPendingIntro();
        }
        if (!shown) {
            shown = this.maybeShowAppManagementIntro();
        }
        if (!shown) {
            shown = AdblockWarningDialog.showIfNeeded(this);
        }
        // When periodic GeoIP checks are on, the remaining prompts are skipped.
        if (!shown && AppSettings.getInstance(this).getSetting(AppSettings.SettingKey.PERIODIC_GEOIP_CHECK_ENABLED)) {
            shown = true;
        }
        if (!shown) {
            shown = PremiumPromoActivity.showIfEligible(this);
        }
        if (!shown) {
            shown = MigrateFromDeluxePlusIntroductionActivity.launchIfNeeded(this);
        }
        if (!shown) {
            shown = VpnDiscountPopupFragment.showPopupIfEligible(this);
        }
        if (!shown) {
            shown = this.maybeShowRestartDialog();
        }
        // Runs only on the first resume, on the mobile group, while the VPN is not disconnected
        // and mobile savings can be used.
        if (!shown && !this.started && this.pagerAdapter.tabIds == mobileUsageTabIds
                && !VpnStateController.getInstance(this).isDisconnected() && !FeatureFlags.isSavingsUnavailable()
                && !BoostManager.isSavingsSwitchDisabledOnMobile()) {
            shown = SavingsOffActivity.launchIfNeeded(this);
        }
        this.tabControl.refreshTabs();
        // A stored popup is shown one second later by backgroundTimer.
        if (!shown && !StringUtils.isEmpty(SettingsFacade.getSettings().fcmPopupData.getValue())) {
            this.backgroundTimer.schedule(1000L);
        }
        if (!shown) {
            FeatureHintManager.getInstance(this).maybeShowHints();
        }
        if (!shown) {
            StringKeys.requestIfNeeded(this);
        }
        // Set after the chain; delayed tasks posted above run later and see it as true unless the
        // activity was paused by then.
        this.resumed = true;
        this.started = true;
        this.trackTabDisplayed(this.pagerAdapter.getTabId(this.viewPager.getCurrentItem()));
        VpnStateController.getInstance(this).addListener(this.statusListener);
        CountryManager.getInstance().addListener(this.dataListener);
        this.refreshConnectionState();
        // Applies a drawer mode changed by handleLaunchIntent: lock mode first, then indicator or
        // up arrow.
        if (this.restoreDrawerOpen) {
            this.drawerLayout.setDrawerLockMode(!this.drawerLocked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
            this.setDrawerIndicator(this.drawerNoMenu);
            this.restoreDrawerOpen = false;
        }
        // Redraws the title after a destination title was cleared.
        if (this.restoreTitle) {
            this.setActionBarTitle(this.currentTitleRes, true);
            this.appBarLayout.setExpanded(true, false);
            this.restoreTitle = false;
        }
        if (this.homeFragment != null) {
            this.homeFragment.setCardFilter(this.currentPlanInfo);
        }
        BackgroundUsageMonitor.getInstance(this).refresh();
        PlanManager.getInstance().addListener(this.connectionListener);
        ClientConfiguration.getInstance().refresh();
        this.refreshPlanLabel();
    }

    /**
     * Leaves the bundle untouched; after re-creation onCreate shows home and then follows the
     * intent again.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
    }

    /**
     * Logs a launch from the notification once by removing the marker extra.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (getIntent() != null && getIntent().hasExtra("notification_launched_activity")) {
            getIntent().removeExtra("notification_launched_activity");
            Analytics.track(AnalyticsEvent.MASTER_NOTIFICATION_CLICKED);
        }
    }

    /**
     * Stores the apps usage fragment for its network so forwardUsageSummary and
     * notifyPageFragments can reach it.
     */
    @Override
    public void onFragmentAttached(AppsUsageFragment appsUsageFragment) {
        switch (appsUsageFragment.getCategory()) {
            case Mobile: {
                this.mobileBlockedFragment = appsUsageFragment;
                break;
            }
            case Wifi: {
                this.wifiBlockedFragment = appsUsageFragment;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stores the privacy cards fragment and turns its timeline on only when tab 11 is current.
     */
    @Override
    public void onAttachCards(CardsFragment2 cardsFragment2) {
        this.privacyFragment = cardsFragment2;
        if (this.pagerAdapter != null) {
            cardsFragment2.setTimelineActive(this.pagerAdapter.getTabId(this.viewPager.getCurrentItem()) == 11);
        }
    }

    /**
     * Pager adapter for the current tab group: tabIds holds the group's list object, each fragment
     * is created from its tab id and tagged with it, and positions pass through the base class's
     * toPosition.
     */
    private class TabPagerAdapter extends TabAdapters.FragmentTabAdapter
            implements PageTabControl.TabAdapter {

        private List<Integer> tabIds = new ArrayList<Integer>();

        public TabPagerAdapter() {
            super(MainActivity.this.getResources().getConfiguration(), MainActivity.this.getSupportFragmentManager());
        }

        /**
         * Stores the tab id in the fragment's arguments, creating them if needed; getPageId reads
         * it back.
         */
        private void bindPageId(Fragment f, int n) {
            Bundle bundle = f.getArguments();
            if (bundle == null) {
                bundle = new Bundle();
                f.setArguments(bundle);
            }
            bundle.putInt("ViewPagerTabManager.PAGE_ID", n);
        }

        /**
         * Keeps the reference rather than a copy, which the == group checks rely on, and tells the
         * pager its data changed.
         */
        private void setTabIds(List<Integer> list) {
            this.tabIds = list;
            this.notifyDataSetChanged();
        }

        /**
         * Creates the fragment for a tab id; unknown ids get a home cards fragment.
         */
        private Fragment createFragment(int n) {
            switch (n) {
                case 1:
                    return TimelineFragment.newInstance(DataMode.Mobile);
                case 2:
                    return AppsUsageFragment.newInstance(DataMode.Mobile);
                case 3:
                    return TimelineFragment.newInstance(DataMode.Wifi);
                case 4:
                    return AppsUsageFragment.newInstance(DataMode.Wifi);
                case 5:
                    return new SavingsAppsFragment();
                case 6:
                    return new AppUsageFragment();
                case 7:
                    return new UsageAppsFragment();
                case 8:
                    return SavingsTimelineFragment.newInstance(DataMode.Mobile);
                case 9:
                    return SavingsTimelineFragment.newInstance(DataMode.Wifi);
                case 10:
                    return new BlockedAppsFragment();
                case 11:
                    return CardsFragment2.newInstance();
                case 12:
                    return CardsFragment.newInstance(MainActivity.this);
                case 13:
                    return SettingsFragment.newInstance();
                case 14:
                    return app.dns.AppListFragment.newInstance();
                case 15:
                    return new RequestsFragment();
                case 16:
                    return WifiFragment.newInstance();
                case 17:
                    return VpnFragment.newInstance();
                default:
                    return CardsFragment.newInstance(MainActivity.this);
            }
        }

        /**
         * Tab id stored by bindPageId, or -1 when the fragment has none.
         */
        private int getPageId(Fragment fragment) {
            Bundle bundle = fragment.getArguments();
            if (bundle != null) {
                return bundle.getInt("ViewPagerTabManager.PAGE_ID", -1);
            }
            return -1;
        }

        public int getTabId(int n) {
            return this.tabIds.get(this.toPosition(n));
        }

        /**
         * Pager position of a tab, or -1 when the tab is not in the current group.
         */
        public int getPosition(int n) {
            int n2 = this.tabIds.indexOf(n);
            return n2 >= 0 ? this.toPosition(n2) : n2;
        }

        /**
         * Header view for a tab; null for home, settings, location and any disabled feature.
         */
        @Override
        public View getView(ViewGroup viewGroup, int n) {
            switch (this.tabIds.get(this.toPosition(n))) {
                case 1:
                case 3:
                    return MainActivity.this.dayPicker;
                case 2:
                case 4:
                    return MainActivity.this.monthPicker;
                case 5:
                    return MainActivity.this.savingsBlockingPage;
                case 6:
                    return MainActivity.this.mobileBlockingPage;
                case 7:
                    return MainActivity.this.wifiBlockingPage;
                case 8:
                case 9:
                    return MainActivity.this.usageAllTimePage;
                case 10:
                    return MainActivity.this.backgroundBlockingPage;
                case 11:
                    return MainActivity.this.privacyPage;
                case 14:
                    return MainActivity.this.dnsPage;
                case 15:
                    return MainActivity.this.appPrivacyPage;
                case 16:
                    return MainActivity.this.wifiScanPage;
                default:
                    return null;
            }
        }

        /**
         * Fragments whose tab left the group return -2 (PagerAdapter.POSITION_NONE) so the pager
         * drops them after setTabIds; the rest report their new position.
         */
        @Override
        public int getItemPosition(Object object) {
            int n = this.getPosition(this.getPageId((Fragment) object));
            return n == -1 ? -2 : n;
        }

        @Override
        public int getCount() {
            return this.tabIds.size();
        }

        /**
         * Creates the fragment and tags it with its tab id for later lookup.
         */
        @Override
        public Fragment getItem(int n) {
            int n2 = this.getTabId(n);
            Fragment fragment = this.createFragment(n2);
            this.bindPageId(fragment, n2);
            return fragment;
        }

        /**
         * Uses the tab id as the item id, so a fragment keeps the same id when its tab moves to
         * another position.
         */
        @Override
        public long getItemId(int n) {
            return this.getTabId(n);
        }
    }

    /**
     * Connection inputs last drawn by refreshConnectionState. update always stores the new values
     * and returns true when any differs; the first call returns true unless the state is null,
     * both strings null and the flag false.
     */
    private static class SettingsSnapshot {
        private VpnStateController.State lastState;
        private String lastLocation;
        private String lastSsid;
        private boolean lastRestricted;

        boolean update(VpnStateController.State vpnState, String lastLocation, String lastSsid, boolean lastRestricted) {
            boolean stateUpdated = vpnState != this.lastState || !StringUtils.equals(this.lastLocation, lastLocation)
                    || !StringUtils.equals(this.lastSsid, lastSsid) || this.lastRestricted != lastRestricted;
            this.lastState = vpnState;
            this.lastLocation = lastLocation;
            this.lastSsid = lastSsid;
            this.lastRestricted = lastRestricted;
            return stateUpdated;
        }
    }
}
