/*
 * Shows a scrolling list of web-app cards. A sunset card appears when no plan is active. Next
 * comes a card of apps already used, or a promo card. Then come savings and games app cards, and
 * sometimes a shortcut promotion at a random spot. LauncherState takes a snapshot of the web apps
 * and of shortcut availability, and refreshIfChanged rebuilds the cards through populateCards and
 * updates the menu only when a fresh snapshot differs from the last one. The resumed flag keeps
 * card lifecycles in step with the activity: dispatchLifecycle pauses, resumes and destroys cards
 * from onPause, onResume and onDestroy.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.LauncherCallback;
import com.opera.max.ui.v2.cards.CardLifecycle;
import resources.LayoutFlags;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIds4;
import app.ui.ActivityUtils;
import app.ui.BitUtils;
import app.ui.StringUtils;

import com.opera.max.BoostApplication;
import com.opera.max.BoostUIService;
import com.opera.max.ui.SunsetActivity;
import com.opera.max.ui.grace.intro.IntroductionActivityUltraLauncher;
import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.v2.cards.AddUltraLauncherShortcutCard;
import com.opera.max.ui.v2.cards.AddUltraLauncherShortcutCardBig;
import com.opera.max.ui.v2.cards.BaseCard;
import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.ui.v2.cards.CardListener;
import com.opera.max.ui.v2.cards.ResultCallback;
import com.opera.max.ui.v2.cards.SunsetCard;
import com.opera.max.ui.v2.cards.SunsetCardBig;
import com.opera.max.ui.v2.cards.SubscriptionTextUtils;
import com.opera.max.ui.v2.cards.WebAppCard;
import com.opera.max.ui.v2.cards.WebAppsCard;
import com.opera.max.ui.v2.cards.WhatAreUltraAppsCard;
import com.opera.max.ui.v2.custom.SmoothFlingNestedScrollView;
import com.opera.max.ui.v2.custom.Toolbar;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.util.Clock;
import com.opera.max.web.AppManager;
import com.opera.max.web.BoostManager;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.SettingsObserver;
import com.opera.max.webapps.WebAppManager;
import com.opera.max.webapps.WebAppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class UltraLauncherActivity extends BaseActivity implements SmartMenu.ItemSelectedListener, CardListener, ResultCallback {

    /**
     * Snapshot used to decide whether the card list must be rebuilt: the keys of all web apps, the
     * used apps (counter above zero) with their counters, and whether the launcher shortcut can
     * still be added.
     */
    static class LauncherState {
        private final Set<String> appKeys;
        private final List<Pair<String, Long>> appUsage;
        private final boolean shortcutAvailable;

        /**
         * Orders by counter with the larger first, because the second entry's value is passed
         * first, and then by key ignoring case; for example, counters B=9, a=5, C=5 sort as B, a,
         * C.
         */
        private static int compareEntries(Pair<String, Long> entry1, Pair<String, Long> entry2) {
            if (!entry1.second.equals(entry2.second)) {
                return Clock.compare(entry2.second, entry1.second);
            }
            return entry1.first.compareToIgnoreCase(entry2.first);
        }

        public LauncherState() {
            appKeys = new HashSet<>();
            appUsage = new ArrayList<>();

            for (AppManager.AppInfo appInfo : (List<AppManager.AppInfo>) WebAppCard.getWebApps(BoostApplication.getAppContext())) {
                String key = appInfo.getKey();
                appKeys.add(key);
                // Apps with a zero counter stay out of the usage list, but their keys still go
                // into appKeys, so adding or removing one still changes the snapshot.
                if (appInfo.getWebAppEntry().counter > 0L) {
                    appUsage.add(new Pair<>(key, Long.valueOf(appInfo.getWebAppEntry().counter)));
                }
            }
            // Most used first, ties ordered by key
            Collections.sort(appUsage, new Comparator<Pair<String, Long>>() {
                @Override
                public int compare(Pair<String, Long> entry1, Pair<String, Long> entry2) {
                    return compareEntries(entry1, entry2);
                }
            });

            // This is the same test populateCards uses before adding the shortcut card, so a
            // change in it forces a rebuild that adds or drops that card.
            shortcutAvailable = BitUtils.isApiAvailable() && !WebAppUtils.hasUltraLauncherShortcut();
        }

        /**
         * Compares only the keys, position by position, and ignores the counters. Usage going from
         * (B 9, A 5) to (B 10, A 6) counts as the same, while (A 11, B 10) does not, so only a
         * change in order or membership causes a rebuild.
         */
        private boolean sameApps(List<Pair<String, Long>> otherUsage) {
            if (appUsage.size() != otherUsage.size()) {
                return false;
            }
            for (int i = 0; i < appUsage.size(); i++) {
                Pair<String, Long> entry1 = appUsage.get(i);
                Pair<String, Long> entry2 = otherUsage.get(i);
                if (!StringUtils.equals(entry1.first, entry2.first)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * A null other state, as on the first refresh when launcherState is still unset, never
         * matches, which forces the first build.
         */
        public boolean sameAs(LauncherState otherState) {
            return (otherState != null
                    && BitUtils.areEqual(appKeys, otherState.appKeys)
                    && sameApps(otherState.appUsage)
                    && shortcutAvailable == otherState.shortcutAvailable);
        }

        boolean hasShortcut() {
            return shortcutAvailable;
        }
    }

    /**
     * Created in onCreate, started in onResume and stopped in onPause; it stays null when onCreate
     * finishes early.
     */
    private SettingsObserver webAppObserver;

    private View menuAnchor;
    private LinearLayout headerContainer;
    private LinearLayout cardContainer;
    private SmoothFlingNestedScrollView scrollView;
    /**
     * True between onResume and onPause; populateCards and removeCard read it so a card only gets
     * onPause after it got onResume, and new cards are resumed only while the screen is in front.
     */
    private boolean resumed;
    private boolean backwardAnimation;
    /**
     * Last snapshot the cards were built from; null until the first refreshIfChanged.
     */
    private LauncherState launcherState;

    /**
     * Registered in onResume and removed in onPause.
     */
    private final WebAppManager.UsageListener webAppListener = new LauncherCallback(this);

    /**
     * Static entry point that runs refreshIfChanged on the given instance, so code outside the
     * class can trigger a change check.
     */
    public static void requestRefresh(UltraLauncherActivity instance) {
        instance.refreshIfChanged();
    }

    private void addCard(View card) {
        addCardAt(card, -1);
    }

    /**
     * A position of -1 makes LinearLayout.addView append, and any position at or past the current
     * child count is turned into -1; with 3 cards, both 3 and 5 append at the end instead of 5
     * throwing.
     */
    private void addCardAt(View card, int position) {
        if (position >= cardContainer.getChildCount())
            position = -1;

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        cardContainer.addView(card, position, layoutParams);
    }

    /**
     * Creates the launcher shortcut tagged "launcher", then re-checks state; if the shortcut now
     * exists, the changed shortcut flag triggers a rebuild that drops the promotion card and hides
     * the menu button.
     */
    private void launchWebAppsStore() {
        WebAppUtils.createUltraLauncherShortcut(this, "launcher");
        refreshIfChanged();
    }

    /**
     * Maps SHOW to onResume, HIDE to onPause and REMOVE to onDestroy on each child that is a
     * CardHost; children of other types are skipped.
     */
    private void dispatchLifecycle(VisibilityListener.Action action) {
        int childCount = cardContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View card = cardContainer.getChildAt(i);
            if (card instanceof CardHost) {
                CardLifecycle cardHost = (CardHost)card;
                switch (action) {
                    case SHOW:
                        cardHost.onResume();
                        break;
                    case HIDE:
                        cardHost.onPause();
                        break;
                    case REMOVE:
                        cardHost.onDestroy();
                        break;
                }

            }
        }
    }

    /**
     * Removes hidden apps, and those that the filter refuses, through the iterator, so the returned
     * list must support removal.
     */
    private List<AppManager.AppInfo> loadWebApps(WebAppsCard.AppFilter webAppFilter) {
        List<AppManager.AppInfo> webApps = WebAppUtils.getFilteredWebApps(this, null);

        Iterator<AppManager.AppInfo> iterator = webApps.iterator();
        while (iterator.hasNext()) {
            AppManager.AppInfo webApp = iterator.next();
            // A null filter keeps every app that is not hidden.
            if (webApp.getWebAppEntry().config.isHidden() || (webAppFilter != null && !webAppFilter.accepts(webApp))) {
                iterator.remove();
            }
        }

        return webApps;
    }

    private void checkBackwardAnimation(Intent intent) {
        if (intent != null) {
            // True only when the intent carries the extra set to true and was not relaunched from
            // the recents list; a null intent leaves the previous value in place.
            backwardAnimation = !BitUtils.hasFlag(intent.getFlags(), Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                    && intent.getBooleanExtra("extra.backward.animation", false);
        }
    }

    /**
     * Returns false, with no side effects, when the view is not one of the cards.
     */
    private boolean removeCard(View card) {
        int index = cardContainer.indexOfChild(card);
        if (index == -1)
            return false;

        if (card instanceof CardHost) {
            CardLifecycle cardHost = (CardHost)card;
            // A card is paused only if it was resumed, which keeps onResume and onPause paired
            // before onDestroy.
            if (resumed) {
                cardHost.onPause();
            }
            cardHost.onDestroy();
        }

        cardContainer.removeView(card);

        return true;
    }

    public static void startLauncher(Context context) {
        Intent intent = new Intent(context, UltraLauncherActivity.class);
        // With SINGLE_TOP and CLEAR_TOP, a running instance is reused and gets the intent through
        // onNewIntent; NEW_TASK allows starting from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra.backward.animation", true);
        ActivityUtils.startActivityWithExitTransition(context, intent);
    }

    /**
     * Rebuilds every card from scratch: old cards are paused if visible and destroyed before they
     * are detached, so none of them misses its teardown.
     */
    private void populateCards() {
        scrollView.setScrollY(0);
        if (resumed) {
            dispatchLifecycle(VisibilityListener.Action.HIDE);
        }
        dispatchLifecycle(VisibilityListener.Action.REMOVE);

        // Clearing the layout transition stops the removal and the many additions below from
        // animating one by one.
        cardContainer.setLayoutTransition(null);
        cardContainer.removeAllViews();

        if (!SubscriptionTextUtils.isPlanActive()) {
            BaseCard sunsetCard;
            // Picks one of the two sunset card variants with equal odds on each rebuild.
            if (new Random().nextInt(2) == 0) {
                sunsetCard = new SunsetCard(this);
                ((SunsetCard)sunsetCard).setHost(this);
            } else {
                sunsetCard = new SunsetCardBig(this);
                ((SunsetCardBig)sunsetCard).setHost(this);
            }
            addCard(sunsetCard);
        }

        List<AppManager.AppInfo> webApps = loadWebApps(null);
        Iterator<AppManager.AppInfo> iterator = webApps.iterator();
        // Keeps only apps launched at least once; apps that were never launched can still appear
        // in the savings and games cards, which load their own lists.
        while (iterator.hasNext()) {
            if (iterator.next().getWebAppEntry().counter == 0L) {
                iterator.remove();
            }
        }
        // Exactly one of these two branches always adds a card, so the container holds at least
        // one child by the time the shortcut card is placed.
        if (!webApps.isEmpty()) {
            // Apps the user has launched at least once
            Collections.sort(webApps, WebAppUtils.ascendingDataComparator);
            WebAppsCard webAppsCard = new WebAppsCard(this, webApps);
            webAppsCard.setHost(this);
            webAppsCard.setOptions(false, false);
            webAppsCard.setHeader(ResourceIds2.usedAppsIcon,
                    getString(ResourceIds.usedAppsTitle),
                    getString(ResourceIds.usedAppsMessage)
            );
            addCard(webAppsCard);
        } else {
            // A promo card with the app icons
            WhatAreUltraAppsCard whatAreUltraAppsCard = new WhatAreUltraAppsCard(this);
            whatAreUltraAppsCard.setPrimaryButtonEnabled(false);
            addCard(whatAreUltraAppsCard);
        }

        // The savings card is skipped when no app passes the filter; its header depends on the
        // edition and its message on whether boosting is enabled.
        List<AppManager.AppInfo> savingsApps = loadWebApps(WebAppsCard.APPS_FILTER);
        if (!savingsApps.isEmpty()) {
            Collections.sort(savingsApps, WebAppUtils.descendingDataComparator);
            WebAppsCard savingsCard = new WebAppsCard(this, savingsApps);
            savingsCard.setHost(this);
            String header = FeatureFlags.getEdition().isAlternative() ? getString(ResourceIds.webAppsTitleAlt) : getString(ResourceIds.webAppsTitle);
            String title = BoostManager.isEnabled() ? getString(ResourceIds.webAppsMessage) :
                    getString(ResourceMapper.getSettingsStringId(PromoStringKey.SS_SAVE_DATA_AND_ENHANCE_YOUR_PRIVACY_IN_YOUR_FAVOURITE_WEB_APPS));
            savingsCard.setHeader(ResourceIds2.webAppsIcon,
                    header,
                    title
            );
            addCard(savingsCard);
        }

        // Built like the savings card, but with the games filter and the game strings.
        List<AppManager.AppInfo> gameApps = loadWebApps(WebAppsCard.GAMES_FILTER);
        if (!gameApps.isEmpty()) {
            Collections.sort(gameApps, WebAppUtils.descendingDataComparator);
            WebAppsCard gamesCard = new WebAppsCard(this, gameApps);
            gamesCard.setHost(this);
            String gamesTitle = getString(ResourceIds.gamesTitle);
            String gamesMessage = BoostManager.isEnabled() ? getString(ResourceIds.gamesMessage) :
                    getString(ResourceMapper.getSettingsStringId(PromoStringKey.SS_SAVE_DATA_AND_ENHANCE_YOUR_PRIVACY_IN_YOUR_FAVOURITE_GAMES));
            gamesCard.setHeader(ResourceIds2.gamesIcon,
                    gamesTitle,
                    gamesMessage
            );
            addCard(gamesCard);
        }

        // Same condition as LauncherState.shortcutAvailable, so the snapshot and the cards agree
        // on whether this card exists.
        if (BitUtils.isApiAvailable() && !WebAppUtils.hasUltraLauncherShortcut()) {
            // The promotion to add Ultra Launcher shortcut to launcher screen.
            Random random = new Random();
            BaseCard shortcutCard;
            if (random.nextInt(2) == 0) {
                shortcutCard = new AddUltraLauncherShortcutCard(this);
                ((AddUltraLauncherShortcutCard)shortcutCard).setHost(this);
            } else {
                shortcutCard = new AddUltraLauncherShortcutCardBig(this);
                ((AddUltraLauncherShortcutCardBig)shortcutCard).setHost(this);
            }
            // Inserts at a random index from 1 to the child count, never above the first card.
            // With 3 cards, nextInt(3)+1 gives 1, 2 or 3, and addCardAt turns 3 into an append.
            // The count is at least 1 here, so nextInt never gets a zero bound.
            addCardAt(shortcutCard, random.nextInt(cardContainer.getChildCount()) + 1);
        }

        // While visible, the new cards must be resumed here, since the activity's onResume has
        // already run; when not resumed, they get onResume later from onResume.
        if (resumed) {
            dispatchLifecycle(VisibilityListener.Action.SHOW);
            cardContainer.startLayoutAnimation();
        }
    }

    /**
     * Builds a fresh snapshot on each call and rebuilds only when it differs; the first call
     * always rebuilds because launcherState starts null.
     */
    private void refreshIfChanged() {
        LauncherState currentState = new LauncherState();
        if (!currentState.sameAs(launcherState)) {
            // Stored before updateMenuVisibility runs, since that method reads the shortcut flag
            // from launcherState.
            launcherState = currentState;
            populateCards();
            updateMenuVisibility();
        }
    }

    /**
     * The menu button is shown only when the shortcut can still be added, which matches the one
     * item onItemSelected handles; setVisibility is called only when the state actually changes.
     */
    private void updateMenuVisibility() {
        boolean visible = menuAnchor.getVisibility() == View.VISIBLE;
        if (launcherState.hasShortcut() != visible) {
            menuAnchor.setVisibility(launcherState.hasShortcut() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onItemSelected(int resId) { // SmartMenu
        // Any other menu item is ignored.
        if (resId == ResourceIds3.addShortcutItem) {
            launchWebAppsStore();
        }
    }

    void showMenu(final View anchor) {
        SmartMenu smartMenu = (SmartMenu)getLayoutInflater().inflate(ResourceIds4.smartMenu, null);
        smartMenu.attachTo(anchor);
        smartMenu.setItemSelectedListener(this);
    }

    /**
     * Card changes need no response; only refreshIfChanged rebuilds the list.
     */
    public void onCardChanged() {
    }

    @Override
    public void requestCardRemoval(View card) {
        // The result of removeCard is dropped, so a view that is not a card is ignored.
        removeCard(card);
    }

    @Override
    public void onResult(androidx.transition.Transition transition) {
        // The header is null when onCreate finished early, before the layout was set.
        if (headerContainer != null) {
            androidx.transition.TransitionManager.beginDelayedTransition(headerContainer, transition);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish, and only when the activity was opened with the backward
        // animation extra.
        if (backwardAnimation) {
            ActivityUtils.overrideEnterTransition(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Redirects to the sunset screen and stops before any view is set; this is why onResult
        // and onDestroy check their views for null.
        if (LayoutFlags.isSunset()) {
            SunsetActivity.launch(this, false);
            finish();
            return;
        }

        BoostManager boostManager = BoostManager.getInstance(this);
        // When the boost is active and its state disables the first-run flow, marks that flow as
        // shown and turns auto start on.
        if (boostManager.isActive() && boostManager.getState().disableFre) {
            SettingsFacade.getSettings().setSetting(AppSettings.SettingKey.FIRST_RUN_EXPERIENCE_SHOWN, true);
            SettingsFacade.enableAutoStart(this, true, true);
        }

        // If an introduction screen was started instead, this activity closes without building its
        // views.
        if (IntroductionActivityUltraLauncher.startIfNeeded(this, getIntent())) {
            finish();
            return;
        }

        BoostUIService.startBoostIfAllowed(this);

        setContentView(ResourceIds4.ultraLauncherActivity);

        final Toolbar toolbar = (Toolbar) findViewById(ResourceIds3.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayOptions(1, 9);
        getSupportActionBar().setLogo(ResourceIds2.actionBarLogo);

        webAppObserver = new SettingsObserver(this) {
            @Override
            public void onChanged(AppManager appManager) {
                refreshIfChanged();
            }
        };

        menuAnchor = toolbar.findViewById(ResourceIds3.menuButton);
        // The menu is attached once here; updateMenuVisibility later shows or hides the anchor.
        showMenu(menuAnchor);

        {
            String screenTitle = getString(ResourceIds.launcherTitle);
            TextView subtitle = (TextView)findViewById(ResourceIds3.toolbarTitle);
            // The title is lowercased with the default locale.
            subtitle.setText(screenTitle.toLowerCase());
        }

        scrollView = (SmoothFlingNestedScrollView) findViewById(ResourceIds3.scrollView);
        // Scroll state is not restored, and populateCards resets scrolling to the top anyway.
        scrollView.setSaveEnabled(false);

        headerContainer = (LinearLayout) findViewById(ResourceIds3.headerContainer);

        cardContainer = (LinearLayout) findViewById(ResourceIds3.cardContainer);

        {
            View button = findViewById(ResourceIds3.actionButton);
            button.setOnClickListener(new ActivityUtils.ClickThrottleListener() {
                @Override
                protected void onThrottledClick() {
                    ActivityUtils.startActivityWithExitTransition(UltraLauncherActivity.this,
                            BoostNotificationManager.getActionIntent35(UltraLauncherActivity.this));
                }
            });
        }

        checkBackwardAnimation(getIntent());

        // Counts a shortcut launch only for a fresh launch that carries the shortcut extra;
        // reopening from the recents list brings back the old intent and is not counted again.
        if (getIntent() != null
                && getIntent().getBooleanExtra("extra.isShortcut", false)
                && !BitUtils.hasFlag(getIntent().getFlags(), Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) {
            Analytics.logEvent(AnalyticsEvent.ULTRA_LAUNCHER_SHORTCUT_CLICKED);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the animation choice is updated here; the cards are re-checked in the onResume that
        // follows.
        checkBackwardAnimation(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both change sources stop while the screen is hidden, and resumed is cleared before the
        // cards are paused.
        WebAppManager.getInstance().removeUsageListener(webAppListener);
        webAppObserver.stop();

        resumed = false;

        dispatchLifecycle(VisibilityListener.Action.HIDE);
    }

    @Override
    public void onResume() {
        super.onResume();

        webAppObserver.start();
        WebAppManager.getInstance().addUsageListener(webAppListener);
        // The refresh runs while resumed is still false, so populateCards does not resume the new
        // cards itself; the SHOW dispatch below then resumes every card exactly once.
        refreshIfChanged();

        resumed = true;
        dispatchLifecycle(VisibilityListener.Action.SHOW);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // These views are null when onCreate finished early.
        if (headerContainer != null) {
            androidx.transition.TransitionManager.endTransitions(headerContainer);
        }

        if (cardContainer != null) {
            cardContainer.setLayoutTransition(null);
            // In the normal lifecycle, onPause has already paused the cards by this point, so they
            // are only destroyed here before their views are removed.
            dispatchLifecycle(VisibilityListener.Action.REMOVE);
            cardContainer.removeAllViews();
        }
    }

}
