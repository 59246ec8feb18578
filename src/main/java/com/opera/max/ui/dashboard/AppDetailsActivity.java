/*
 * Shows data usage for one app on two pager pages: a daily timeline and a monthly timeline, each
 * paired with a day or month picker that PageTabControl shows as that page's tab view. The static
 * launch helpers pack the app id, tab, span start, display variant, traffic unit, data mode and ad
 * placement into an intent. onCreate and onNewIntent read it through applyIntent, which fills the
 * header, selects the tab and builds a one-day span and a one-month span. Fragments register
 * through host callbacks and are bound only once the fragment, its span, the icon cache and an app
 * id all exist. Pickers push their ranges into the fragments, and resume, pause and destroy are
 * forwarded to the pickers and the header widget.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.opera.max.ads.AdManager;
import com.opera.max.ui.v2.PageTabControl;
import com.opera.max.ui.grace.AppWidget;
import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.v2.custom.AnimatableAppBarLayout;
import com.opera.max.ui.v2.custom.BottomNavigationView;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.Clock;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.IntentUtils;
import com.opera.max.util.LooperTask;
import com.opera.max.util.StatsDisplayUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppManager;
import com.opera.max.web.BoostNotificationManager;
import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.ui.listeners.BaseActivity;
import app.dialogs.UnlockAppMgmtDialog;
import pager.TabAdapters;
import com.opera.max.global.R;
import app.ui.ActivityUtils;

public class AppDetailsActivity extends BaseActivity implements AppDailyTimelineFragment.DailyTimelineHost,
        AppMonthlyTimelineFragment.MonthlyTimelineHost, SmartMenu.ItemSelectedListener, BottomNavigationView.OnNavigationItemListener, UnlockAppMgmtDialog.UnlockHost {
    /**
     * Intent extra keys, written by launchWithFlags and read back by applyIntent and onCreate.
     */
    private static final String EXTRA_APP_ID = "com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_APP_ID";
    private static final String EXTRA_TAB_INDEX = "com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_TAB_INDEX";
    private static final String EXTRA_SPAN_START = "com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_SPAN_START";
    private static final String EXTRA_SHOW_HOME_ON_UP = "com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_SHOW_HOME_ON_UP";

    /**
     * -3 means no app id: getAppIdExtra returns it when the intent or extra is missing, and both
     * bind methods do nothing while it holds.
     */
    private int appId = -3;
    /**
     * Set while building the options menu and used by the launch item; reset to null on every
     * rebuild.
     */
    private Intent launchIntent;
    /**
     * Default until onCreate reads the DataMode from the launch intent; passed to new fragments,
     * the pickers and the header widget.
     */
    private DataMode timelineType = DataMode.Mobile;

    /**
     * Set by the onTimelineCreated callbacks and cleared on detach, so they are null whenever the
     * matching page fragment is not attached.
     */
    private AppDailyTimelineFragment timelineFragment;
    private AppMonthlyTimelineFragment appFragment;
    private DayPicker dayPicker;
    private MonthPicker monthPicker;
    private AppWidget appWidget;
    private ViewPager viewPager;
    private View divider;
    private boolean showHomeOnUp;

    /**
     * Icon cache handed to both fragments; created in onCreate, released and nulled in onDestroy,
     * and required non-null before any binding.
     */
    private AppIconCache usageTracker;
    private com.opera.max.shared.activityTracker.ActivityTracker activityTracker;
    private AdManager.AdSource adPlacement = AdManager.AdSource.Timeline;
    private boolean resumed;
    /**
     * Runs once on the next onResume, then is cleared.
     */
    private Runnable pendingAction;
    private Toast toast;

    /**
     * primarySpan is the one-day range for the daily fragment and secondarySpan the calendar month
     * for the monthly one; both are built only when the intent carries tab 0 or 1 and a
     * non-negative span start.
     */
    private TimeSpan primarySpan;
    private TimeSpan secondarySpan;

    /**
     * Last page reported to pageListener; starts at 0 because onCreate opens the daily page.
     */
    private int currentPage = 0;
    /**
     * Hides the divider only if the pager is still on page 0 when the delayed task runs; any other
     * page leaves it visible.
     */
    private final LooperTask autoHideHandler = new LooperTask() {
        @Override
        protected void execute() {
            divider.setVisibility(currentPage == 0 ? View.INVISIBLE : View.VISIBLE);
        }
    };

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Re-selecting the current page changes nothing. Going from page 1 back to page 0
            // hides the divider after 1000 ms rather than at once.
            if (currentPage != position) {
                if (position == 0) {
                    if (currentPage == 1) {
                        autoHideHandler.schedule(1000L);
                    } else {
                        divider.setVisibility(View.INVISIBLE);
                        autoHideHandler.cancel();
                    }
                } else {
                    // Any non-zero page shows the divider immediately and cancels a pending hide,
                    // so a quick 1 → 0 → 1 swipe does not leave it hidden.
                    divider.setVisibility(View.VISIBLE);
                    autoHideHandler.cancel();
                }
                currentPage = position;
            }
        }
    };

    /**
     * Fragments to populate viewPager
     */
    private class TabAdapter extends TabAdapters.FragmentTabAdapter implements PageTabControl.TabAdapter {
        TabAdapter() {
            super(getResources().getConfiguration(), getSupportFragmentManager());
        }

        @Override
        public long getItemId(int position) {
            // Ids follow the mapped index rather than the raw pager position, so a fragment keeps
            // its id when toPosition reorders tabs.
            return toPosition(position);
        }

        @Override
        public int getCount() {
            // Fixed at two pages: the daily and the monthly timeline.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Mapped index 0 gives the daily fragment and any other index the monthly one. Both
            // read their variant and unit from the activity's current intent extras.
            return toPosition(position) == 0 ? AppDailyTimelineFragment.newInstance(timelineType, getDisplayModeExtra(), getTrafficUnitExtra())
                    : AppMonthlyTimelineFragment.newInstance(timelineType, getDisplayModeExtra(), getTrafficUnitExtra());
        }

        /**
         * Implement PageTabControl.TabAdapter
         */
        @Override
        public View getView(ViewGroup container, int position) {
            // The tab views are the picker instances inflated in onCreate, chosen by the same
            // mapped index as getItem so each page gets its matching picker.
            return toPosition(position) == 0 ? dayPicker : monthPicker;
        }
    }

    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * Returns the app only for a positive id in compact layout when the app is installed and not a
     * system or virtual app; otherwise null. The options menu uses this to decide whether to
     * inflate its items.
     */
    private AppManager.AppInfo getActiveAppUsage() {
        if (appId <= 0 || !UiUtils.shouldUseCompactLayout(this))
            return null;

        AppManager appManager = AppManager.getInstance(this);

        AppManager.AppInfo appInfo = appManager.getAppByUid(appId);
        if (appInfo == null || appInfo.isUninstalled() || appInfo.isSystemApp() || appInfo.isVirtual())
            return null;

        return appInfo;
    }

    private int getAppIdExtra(Intent intent) {
        // A null intent or a missing extra both give the -3 "no app" value.
        return intent != null ? intent.getIntExtra(EXTRA_APP_ID, -3) : -3;
    }

    private int getTabIndexExtra(Intent intent) {
        // -1 when the extra is absent; only 0 and 1 select a tab.
        return intent.getIntExtra(EXTRA_TAB_INDEX, -1);
    }

    StatsDisplayUtils.DisplayFormat getTrafficUnitExtra() {
        // Reads getIntent() on every call, so after onNewIntent replaces the intent, newly created
        // fragments use the new extras. The default is BYTES.
        return StatsDisplayUtils.DisplayFormat.fromBundle(getIntent().getExtras(), StatsDisplayUtils.DisplayFormat.BYTES);
    }

    StatsDisplayUtils.DisplayVariant getDisplayModeExtra() {
        // Same as the unit lookup above, with SAVINGS as the default.
        return StatsDisplayUtils.DisplayVariant.fromBundle(getIntent().getExtras(), StatsDisplayUtils.DisplayVariant.SAVINGS);
    }

    private void onTabSelected(int index) {
    }

    /**
     * Picker listener callbacks; the null checks cover a range reported while the matching
     * fragment is not attached.
     */
    private void applyTimelineSpan(TimeSpan value) {
        if (timelineFragment != null)
            timelineFragment.setCurrentRange(value);
    }

    private void applyAppSpan(TimeSpan value) {
        if (appFragment != null)
            appFragment.setCurrentRange(value);
    }

    private void applyIntent(Intent intent) {
        if (intent == null)
            return;
        appId = getAppIdExtra(intent);
        // The header is updated only when an id was given. For a no-uid id no lookup is made and a
        // fixed string becomes the label; the icon is still loaded from the id.
        if (appId != -3) {
            ImageView appIcon = findViewById(R.id.app_icon);
            TextView appName = findViewById(R.id.app_name);
            AppManager appManager = AppManager.isNoUid(appId) ? null : AppManager.getInstance(this);
            AppManager.AppInfo appInfo = appManager == null ? null : appManager.getAppByUid(appId);
            appName.setText(appInfo == null ? getString(R.string.v_remove_from_blocked_apps) : appInfo.getLabel());
            appIcon.setImageDrawable(UiUtils.loadDrawable(this, appId));
        }
        if (appWidget != null)
            appWidget.bind(appId, timelineType);
        int tabIndex = getTabIndexExtra(intent);
        if (tabIndex == 0 || tabIndex == 1) {
            // The requested tab goes through toPosition, as in the adapter, so the pager lands on
            // the intended page whatever the position mapping.
            TabAdapters.FragmentTabAdapter adapter = (TabAdapter)viewPager.getAdapter();
            if (adapter != null)
                viewPager.setCurrentItem(adapter.toPosition(tabIndex));
            long spanStart = intent.getLongExtra(EXTRA_SPAN_START, -1);
            if (spanStart >= 0) {
                long monthStart = TimeSpan.startOfMonth(spanStart);
                // On the monthly tab with a time in the current month, the day span becomes today;
                // otherwise it is the start of the given day. For example, a monthly launch with a
                // time from an earlier month gives that day's span plus that month's span. Lengths
                // come from the calendar helpers, not a fixed millisecond constant.
                spanStart = tabIndex == 1 && monthStart == TimeSpan.startOfThisMonth() ? TimeSpan.startOfToday() : TimeSpan.startOfDay(spanStart);
                primarySpan = new TimeSpan(spanStart, TimeSpan.addDays(spanStart, 1) - spanStart);
                secondarySpan = new TimeSpan(monthStart, TimeSpan.addMonths(monthStart, 1) - monthStart);
            }
        }
        // A missing extra gives false, so a later intent without the streamlined flag clears an
        // earlier one. The menu is rebuilt because the app, and so its launch item, may have
        // changed.
        showHomeOnUp = intent.getBooleanExtra(EXTRA_SHOW_HOME_ON_UP, false);
        invalidateOptionsMenu();
    }

    /**
     * Sends a lifecycle action to each picker and the header widget that exists.
     */
    private void dispatchLifecycleState(ActionHandler.Action state) {
        if (dayPicker != null)
            dayPicker.onAction(state);
        if (monthPicker != null)
            monthPicker.onAction(state);
        if (appWidget != null)
            appWidget.onAction(state);
    }

    private void bindTimelineFragment() {
        // All four conditions must hold. This method is called from onCreate, onNewIntent and the
        // creation callback, so binding happens whether the fragment attaches before or after the
        // intent is applied.
        if (timelineFragment != null && primarySpan != null && usageTracker != null && appId != -3) {
            timelineFragment.setIconsCache(usageTracker);
            timelineFragment.setAppId(appId);
            timelineFragment.setRange(primarySpan);
        }
    }

    private void bindAppFragment() {
        if (appFragment != null && secondarySpan != null && usageTracker != null && appId != -3) {
            appFragment.setIconsCache(usageTracker);
            appFragment.setAppId(appId);
            appFragment.setRange(secondarySpan);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        AnimatableAppBarLayout appBarLayout = findViewById(R.id.app_bar);
        appBarLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.toolbar_background));

        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
        ViewGroup titlePortion = findViewById(R.id.title_portion);
        // The title area fades with the collapse progress. The height bounds are read from the
        // collapsing toolbar at each call, so they follow its current layout.
        appBarLayout.setAnimator(new AnimatableAppBarLayout.Animator() {
            @Override
            public void onProgress(float progress) {
                titlePortion.setAlpha(progress);
            }

            @Override
            public int getMinHeight() {
                return ViewCompat.getMinimumHeight(collapsingToolbarLayout);
            }

            @Override
            public int getMaxHeight() {
                return collapsingToolbarLayout.getHeight();
            }
        });
    }

    private void resetState() {

    }

    @Override
    public void onTimelineCreated(AppDailyTimelineFragment timelineFragment) {
        // Stores the fragment and binds it now if the activity already has an id, span and cache;
        // otherwise onCreate or onNewIntent binds it later.
        this.timelineFragment = timelineFragment;
        if (usageTracker != null && appId != -3 && primarySpan != null)
            bindTimelineFragment();
    }

    @Override
    public void onTimelineDetached(AppDailyTimelineFragment timelineFragment) {
        // Cleared so picker changes stop reaching a detached fragment.
        this.timelineFragment = null;
    }

    @Override
    public void onRangeChanged(long range) {
        // Moves the month picker to a time reported by a fragment; onRangeChanged2 does the same
        // for the day picker.
        if (monthPicker != null)
            monthPicker.setSelectedTime(range);
    }

    @Override
    public void onMenuShown() {
    }

    @Override
    public void onRangeChanged2(long time) {
        if (dayPicker != null)
            dayPicker.setSelectedTime(time);
    }

    @Override
    public void onTimelineCreated(AppMonthlyTimelineFragment appFragment) {
        this.appFragment = appFragment;
        if (usageTracker != null && appId != -3 && secondarySpan != null)
            bindAppFragment();
    }

    @Override
    public void onTimelineDetached(AppMonthlyTimelineFragment appFragment) {
        this.appFragment = null;
    }

    /**
     * Uses the Timeline ad placement and a non-streamlined launch.
     */
    public static void launch(Context context, DataMode timelineType, StatsDisplayUtils.DisplayVariant variant,
                              StatsDisplayUtils.DisplayFormat trafficUnit, int appId, long timeSpan, boolean dailyTab) {
        launchWithAdPlacement(context, timelineType, variant, trafficUnit, appId, timeSpan, dailyTab,
                AdManager.AdSource.Timeline);
    }

    public static void launchWithAdPlacement(Context context, DataMode timelineType,
                                             StatsDisplayUtils.DisplayVariant variant,
                                             StatsDisplayUtils.DisplayFormat trafficUnit, int appId, long timeSpan, boolean dailyTab,
                                             AdManager.AdSource placement) {
        launchWithFlags(context, timelineType, variant, trafficUnit, appId, timeSpan, dailyTab, placement, false);
    }

    public static void launchWithFlags(Context context, DataMode timelineType,
                                       StatsDisplayUtils.DisplayVariant variant,
                                       StatsDisplayUtils.DisplayFormat trafficUnit, int appId, long timeSpan, boolean dailyTab,
                                       AdManager.AdSource placement, boolean streamlined) {
        Intent intent = new Intent(context, AppDetailsActivity.class);
        // With SINGLE_TOP and REORDER_TO_FRONT an existing instance is reused, so the new extras
        // arrive through onNewIntent rather than onCreate.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(EXTRA_APP_ID, appId);
        // true maps to tab 0 (daily) and false to tab 1 (monthly).
        intent.putExtra(EXTRA_TAB_INDEX, dailyTab ? 0 : 1);
        intent.putExtra(EXTRA_SPAN_START, timeSpan);
        // Written only when true; applyIntent treats a missing extra as false.
        if (streamlined)
            intent.putExtra(EXTRA_SHOW_HOME_ON_UP, true);
        variant.putIntoIntent(intent);
        trafficUnit.putIntoIntent(intent);
        timelineType.writeTo(intent);
        placement.putIntoIntent(intent);
        // Opening this screen hides the AppDetails feature hint.
        FeatureHintManager.Feature.AppDetails.hide(context);
        ActivityUtils.startActivityWithExitTransition(context, intent);
    }

    public AdManager.AdSource getAdPlacement() {
        return adPlacement;
    }

    @Override
    public void onMenuDismissed() {
        resetState();
    }

    /**
     * Implement BottomNavigationView.OnNavigationItemListener
     */
    @Override
    public void onNavigationItemSelected(int itemId, boolean initiatedByUser) {
        // For each item mapped to an intent, this activity finishes before starting the target.
        // The system settings item opens notification settings in place and finishes only if
        // isEnabled reports true right after.
        Intent intent = null;
        if (itemId == R.id.navigation_today) {
            intent = BoostNotificationManager.getActionIntent35(this);
        } else if (itemId == R.id.navigation_timeline) {
            intent = BoostNotificationManager.getActionIntent0(this);
        } else if (itemId == R.id.navigation_smart_apps) {
            intent = BoostNotificationManager.getBlockedSavingsAppsIntent(this);
        } else if (itemId == R.id.navigation_premium) {
            intent = BoostNotificationManager.getBuyPlanIntent(this);
        } else if (itemId == R.id.navigation_settings) {
            intent = BoostNotificationManager.getIntentForCode(this, 16);
        } else if (itemId == R.id.navigation_background_tracker) {
            intent = BoostNotificationManager.getBackgroundDataIntent(this);
        } else if (itemId == R.id.navigation_system_settings) {
            com.opera.max.ui.grace.NotificationSettings.openDefaultSettings(this);
            if (com.opera.max.ui.grace.NotificationSettings.isEnabled()) {
                finish();
            }
        }
        if (intent != null) {
            finish();
            startActivity(intent);
        }
    }

    /**
     * Implement UnlockAppMgmtDialog.UnlockHost
     */
    @Override
    public void onUnlockAccepted() {
        PremiumActivity.start(this);
    }

    @Override
    public void onUnlockDeclined() {
    }

    /**
     * Implement SmartMenu.ItemSelectedListener
     */
    @Override
    public void onItemSelected(int itemId) {
        onTabSelected(itemId);
    }

    /**
     * Override lifecycle functions
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Trackers and the icon cache come first. The adapter must be on the pager before the tab
        // control is given it. applyIntent runs only after the views it looks up exist.
        activityTracker = com.opera.max.shared.activityTracker.ActivityTracker.create(this);
        usageTracker = new AppIconCache(this, 1);
        adPlacement = AdManager.AdSource.fromIntent(getIntent(), AdManager.AdSource.Timeline);

        setContentView(R.layout.activity_app_details);

        viewPager = findViewById(R.id.viewpager);
        appWidget = findViewById(R.id.app_upper_panel);
        appWidget.setAnimationRoot((ViewGroup)findViewById(R.id.animation_root));

        // Setup Pages
        TabAdapter adapter = new TabAdapter();
        viewPager.setAdapter(adapter);
        // Opens on mapped index 0, the daily page; applyIntent may switch to the tab named in the
        // intent.
        viewPager.setCurrentItem(adapter.toPosition(0));
        divider = findViewById(R.id.divider);
        viewPager.addOnPageChangeListener(pageListener);

        // picker
        PageTabControl tabControl = findViewById(R.id.picker);
        findViewById(R.id.picker_container_scroll).setNestedScrollingEnabled(true);
        timelineType = DataMode.fromIntent(getIntent(), DataMode.Mobile);
        // Read straight from the intent, because the appId field is set only later in applyIntent.
        int appId = getAppIdExtra(getIntent());
        int tabIndex = getTabIndexExtra(getIntent());
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without attaching to tabControl; the tab control takes them through the
        // adapter's getView.
        dayPicker = (DayPicker)inflater.inflate(R.layout.ui_v2_day_picker, tabControl, false);
        dayPicker.setListener(this::applyTimelineSpan);
        dayPicker.setUp(appId, timelineType);
        // Only the picker for the launch tab is enabled: tab 1 enables the month picker, and any
        // other value, including -1 when absent, enables the day picker.
        dayPicker.setEnabled(tabIndex != 1);
        monthPicker = (MonthPicker)inflater.inflate(R.layout.ui_v2_month_picker, tabControl, false);
        monthPicker.setListener(this::applyAppSpan);
        monthPicker.setUp(appId, timelineType);
        monthPicker.setEnabled(tabIndex == 1);
        tabControl.setViewPager(viewPager, adapter);

        setupToolbar();

        BottomNavigationView navigationView = findViewById(R.id.navigation);
        navigationView.setListener(this);

        applyIntent(getIntent());

        // The fragment manager may have re-created fragments that registered before the cache and
        // spans existed, so binding is tried again here.
        if (timelineFragment != null)
            bindTimelineFragment();
        if (appFragment != null)
            bindAppFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean hasItems = false;
        if (getActiveAppUsage() != null) {
            getMenuInflater().inflate(R.menu.app_details_app_menu, menu);
            // The upcoming-updates item is always hidden.
            menu.findItem(R.id.menu_app_details_upcoming_updates).setVisible(false);
            hasItems = true;
        }
        AppManager appManager = AppManager.getInstance(this);
        AppManager.AppInfo appInfo = appManager.getAppByUid(appId);
        // Reset first so the launch item never uses an intent found for an earlier app.
        launchIntent = null;
        // The launch item needs an enabled app, a resolvable launch intent and either a system app
        // or Clock.isLocked returning false; the menu is inflated at most once across both
        // branches.
        if (appInfo != null && !appInfo.isDisabled() && (appInfo.isSystemApp() || !Clock.isLocked(this))
                && (launchIntent = IntentUtils.getLaunchIntent(this, appManager, appInfo.getPackageName())) != null) {
            if (!hasItems) {
                getMenuInflater().inflate(R.menu.app_details_app_menu, menu);
                hasItems = true;
            }
            MenuItem menuItem = menu.findItem(R.id.menu_app_details_launch);
            Drawable launchButtonDrawable = DrawableHelper.getTintedDrawable(this, R.drawable.ic_launch_app, R.dimen.menu_icon_size, R.color.menu_icon_color);
            if (launchButtonDrawable != null) {
                // Gives the icon the pager's layout direction so it mirrors in right-to-left
                // layouts.
                DrawableCompat.setLayoutDirection(launchButtonDrawable, viewPager.getLayoutDirection());
                menuItem.setIcon(launchButtonDrawable);
                menuItem.setVisible(true);
            }
        }
        // true shows the inflated items; with none, the superclass decides.
        return hasItems || super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The toast, pending divider hide and page listener are cleared, and pickers and widget
        // get REMOVE, before super.onDestroy. The icon cache is released after it.
        cancelToast();
        autoHideHandler.cancel();
        if (viewPager != null)
            viewPager.removeOnPageChangeListener(pageListener);
        dispatchLifecycleState(ActionHandler.Action.REMOVE);
        super.onDestroy();
        if (usageTracker != null) {
            usageTracker.release();
            usageTracker = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        activityTracker.onStart();
        // The display event is logged only when the id resolves to a known app.
        if (AppManager.getInstance(this).getAppByUid(appId) != null)
            Analytics.logEvent(AnalyticsEvent.APP_DETAILS_ACTIVITY_DISPLAYED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        activityTracker.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent lets the extra getters read the new values; both fragments are then
        // rebound to the new id and spans.
        setIntent(intent);
        applyIntent(getIntent());
        bindTimelineFragment();
        bindAppFragment();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after every finish, including the navigation and home paths.
        ActivityUtils.overrideEnterTransition(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        dispatchLifecycleState(ActionHandler.Action.SHOW);
        // A deferred action runs here once and is cleared so it cannot repeat on a later resume.
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        dispatchLifecycleState(ActionHandler.Action.HIDE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                // A streamlined launch opens the main screen from getActionIntent35 before
                // finishing, so Up leads there instead of to the previous task.
                if (showHomeOnUp)
                    startActivity(BoostNotificationManager.getActionIntent35(this));
                finish();
                return true;
            } else if (itemId == R.id.menu_app_details_launch) {
                // Launching the app also hides the launch-button feature hint.
                FeatureHintManager.Feature.LaunchApplicationButton.hide(this);
                startActivity(launchIntent);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
