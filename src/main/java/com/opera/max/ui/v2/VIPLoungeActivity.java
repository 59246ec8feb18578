/*
 * Shows the VIP lounge screen: a header that reflects whether lockscreen VIP mode is on, with an
 * icon and switch that toggle it, above a vertical list of cards chosen from the current VIP,
 * privacy, savings and preinstall state. While resumed, the activity listens to several managers,
 * and their change callbacks call refreshCards. refreshCards takes a LoungeSnapshot, builds the
 * wanted card order, reuses or creates card views to match it, and removes the rest. Cards that
 * implement CardLifecycle get onCreate when added, onResume or onPause as cardsActive changes, and
 * onDestroy when removed. onPause removes every listener and pauses the cards, and onDestroy
 * releases all remaining cards.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.core.AppEvent;
import com.opera.max.core.ProductConfig;
import com.opera.max.core.StatsHub;
import com.opera.max.global.R;
import com.opera.max.ui.v2.cards.CardDefinition;
import com.opera.max.ui.v2.cards.CardLifecycle;
import com.opera.max.ui.v2.cards.CardRemovalListener;
import com.opera.max.ui.v2.cards.EnableLockscreenCard;
import com.opera.max.ui.v2.cards.FacebookWebViewCard;
import com.opera.max.ui.v2.cards.PrivacyReportSimpleCard;
import com.opera.max.ui.v2.cards.SavingsReportSimpleCard;
import com.opera.max.ui.v2.cards.WastedDataCard;
import com.opera.max.ui.v2.cards.YouAreAtRiskCard;
import com.opera.max.ui.v2.custom.AnimatableAppBarLayout;
import com.opera.max.ui.v2.dialogs.SuccessDialogs;
import com.opera.max.ui.v2.timeline.TimelineFilter;
import com.opera.max.util.DelayedTask;
import app.ui.StringUtils;
import com.opera.max.web.LockscreenManager;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.PreinstallStatus;
import com.opera.max.web.TrafficManager;

import java.util.ArrayList;
import java.util.List;
import com.opera.max.ui.dashboard.AppSettings;

public class VIPLoungeActivity extends CardHostActivity implements CardRemovalListener {

    public static void start(Context context) {
        UiUtils.launch(context, new Intent(context, VIPLoungeActivity.class));
    }

    /**
     * The extra key must match the one read in onCreate, which turns on VIP and shows the success
     * dialog on the first resume.
     */
    public static void startWithSuccess(Context context) {
        Intent intent = new Intent(context, VIPLoungeActivity.class);
        intent.putExtra("show_success_dialog", true);
        UiUtils.launch(context, intent);
    }

    /**
     * Pairs each kind of card with its factory. The factory both builds a new view and recognizes
     * an existing view of that kind in the container, which is what lets refreshCards reuse cards.
     */
    private enum CardType {
        VipOptIn(EnableLockscreenCard.FACTORY),
        SavingsReport(SavingsReportSimpleCard.FACTORY),
        PrivacyReport(PrivacyReportSimpleCard.FACTORY),
        WastedData(WastedDataCard.FACTORY),
        RiskyApps(YouAreAtRiskCard.FACTORY),
        FacebookWebView(FacebookWebViewCard.FACTORY);

        CardDefinition.CardFactory factory;

        CardType(CardDefinition.CardFactory factory) {
            this.factory = factory;
        }
    }

    private final ProductConfig.ProductMode mode = ProductConfig.ProductMode.VIP;
    private LinearLayout cardsContainer;

    /**
     * Mirrors the resumed state, so cards added during a refresh are resumed only while the screen
     * is in the foreground.
     */
    private boolean cardsActive;
    private final DelayedTask refreshTask = new DelayedTask() {
        @Override
        protected void runTask() {
            refreshHeader();
        }
    };

    /**
     * A VIP change affects both the header and which cards are shown, so both are refreshed.
     */
    private final LockscreenManager.LockscreenListener vipListener = new LockscreenManager.LockscreenListener() {
        @Override
        public void onVipChanged() {
            refreshHeader();
            refreshCards();
        }
    };

    private Drawable crownDrawable;

    private int iconResId;
    private ImageView headerIcon;
    private TextView headerLabel;
    private SwitchCompat vipSwitch;

    private final DebouncedClickListener clickListener = new DebouncedClickListener();
    private final TrafficManager.TrafficListener trafficListener = new TrafficManager.TrafficListener() {
        @Override
        public void onTrafficChanged() {
            refreshCards();
        }
    };
    private final AppEvent.AppEventListener appEventListener = new AppEvent.AppEventListener() {
        @Override
        public void onAppEvent(AppEvent event) {
            refreshCards();
        }
    };
    /**
     * Only the mobile and Wi-Fi savings keys matter here, because they decide between the
     * WastedData and SavingsReport cards; other keys are ignored.
     */
    private final AppSettings.SettingsListener savingsListener = new AppSettings.SettingsListenerAdapter() {
        @Override
        public void onSettingChanged(AppSettings.SettingKey type, boolean scanNetwork) {
            if (type == AppSettings.SettingKey.MOBILE_SAVINGS || type == AppSettings.SettingKey.WIFI_SAVINGS)
                refreshCards();
        }
    };
    /**
     * Both callbacks can change whether the RiskyApps card qualifies, so both rebuild the card
     * list.
     */
    private final PreinstallStatus.PreinstallListener preinstallListener = new PreinstallStatus.PreinstallListenerAdapter() {
        @Override
        public void onRiskyAppsChanged(boolean scanFilePaths) {
            refreshCards();
        }

        @Override
        public void onPreinstallChanged(boolean removing) {
            refreshCards();
        }
    };

    /**
     * Read once from the launching intent and cleared on the first resume, so later resumes do not
     * repeat the dialog.
     */
    private boolean showSuccessDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_activity_vip_lounge);

        initToolbar();

        crownDrawable = createCrownDrawable();
        headerIcon = (ImageView) findViewById(R.id.vip_lounge_header_icon);
        headerLabel = (TextView) findViewById(R.id.vip_lounge_header_label);
        vipSwitch = (SwitchCompat) findViewById(R.id.vip_lounge_switch);
        cardsContainer = (LinearLayout) findViewById(R.id.vip_lounge_cards_container);

        // Both overlays share one debounced listener, so a click on either one leads to a single
        // toggle that runs later.
        findViewById(R.id.vip_lounge_header_icon_overlay).setOnClickListener(clickListener);
        findViewById(R.id.vip_lounge_switch_overlay).setOnClickListener(clickListener);

        showSuccessDialog = getIntent().getBooleanExtra("show_success_dialog", false);

        Analytics.Screen.VIPMode.onEnter(this);
        SavingsManager.getInstance(this).vipSetting.setEnabled(false);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.v2_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        UiUtils.setStatusBarColor(this, 0, ContextCompat.getColor(this, R.color.v2_vip_lounge_status_bar));

        AnimatableAppBarLayout appBl = (AnimatableAppBarLayout) findViewById(R.id.vip_lounge_app_bar_layout);

        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.vip_lounge_collapsing_toolbar_layout);

        final View headerLayout = findViewById(R.id.vip_lounge_header_layout);

        // Fades the header while the app bar collapses
        appBl.setAnimator(new AnimatableAppBarLayout.Animator() {
            // Progress is passed straight through as the header's alpha, so the header is fully
            // visible at 1 and hidden at 0.
            @Override
            public void onProgress(float progress) {
                headerLayout.setAlpha(progress);
            }

            @Override
            public int getMinHeight() {
                // The animator measures the collapse range from the collapsing toolbar's minimum
                // height up to its current height.
                return ViewCompat.getMinimumHeight(collapsingToolbar);
            }

            @Override
            public int getMaxHeight() {
                return collapsingToolbar.getHeight();
            }
        });
    }

    /**
     * Gets a fresh drawable from the crown's constant state and gives it explicit square bounds
     * from the small crown dimension, so it has a size when it is appended after the header label
     * text.
     */
    private Drawable createCrownDrawable() {
        Drawable.ConstantState dcs = ContextCompat.getDrawable(this, R.drawable.ic_crown_white_24x24).getConstantState();
        Drawable d = dcs.newDrawable(getResources());
        int size = getResources().getDimensionPixelSize(R.dimen.v2_vip_lounge_small_crown_size);
        d.setBounds(0, 0, size, size);
        return d;
    }


    /**
     * iconResId caches the last image set; it starts at 0, so the first call always sets the
     * image, and repeated refreshes with the same state skip reloading it.
     */
    private void setHeaderIcon(int iconResid) {
        if (iconResid != iconResId) {
            iconResId = iconResid;
            headerIcon.setImageResource(iconResId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cards are marked active before refreshCards runs, so any card created in that first
        // refresh gets onResume straight after onCreate.
        setCardsActive(true);

        // Listeners are registered before the first refresh, so a change that arrives after it
        // still triggers another refresh.
        LockscreenManager.getInstance().addListener(vipListener);

        TrafficManager.getInstance(this).addListener(trafficListener);

        StatsHub.getInstance().getAppEvents().addListener(appEventListener);
        StatsHub.getInstance().getAppEventsSummary().addListener(appEventListener);

        AppSettings.getInstance(this).addListener(savingsListener);

        PreinstallStatus.getInstance(this).addListener(preinstallListener);

        refreshHeader();
        refreshCards();

        // The flag is cleared before VIP is enabled and the dialog is shown, so the dialog appears
        // once per launch even though onResume can run many times.
        if (showSuccessDialog) {
            showSuccessDialog = false;
            LockscreenManager.getInstance().setEnabled(true);
            SuccessDialogs.show(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses every lifecycle card, and sets cardsActive to false so that removals and
        // creations while paused skip onResume and onPause.
        setCardsActive(false);

        // Remove any pending refreshes...
        refreshTask.cancel();

        // Listeners are removed in the reverse order they were added in onResume, which keeps each
        // add paired with a remove.
        PreinstallStatus.getInstance(this).removeListener(preinstallListener);

        AppSettings.getInstance(this).removeListener(savingsListener);

        StatsHub.getInstance().getAppEventsSummary().removeListener(appEventListener);
        StatsHub.getInstance().getAppEvents().removeListener(appEventListener);

        TrafficManager.getInstance(this).removeListener(trafficListener);

        LockscreenManager.getInstance().removeListener(vipListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // By this point onPause has normally cleared cardsActive, so each remaining card gets only
        // onDestroy.
        removeCardsFrom(0);
        Analytics.Screen.VIPMode.onExit(this);
    }

    /**
     * Acts only when the state actually changes, so no card is resumed or paused twice in a row.
     * The null check covers a call made before the container is found.
     */
    private void setCardsActive(boolean active) {
        if (cardsActive != active) {
            cardsActive = active;
            if (cardsContainer != null) {
                int count = cardsContainer.getChildCount();
                for (int i = 0; i < count; i++) {
                    View v = cardsContainer.getChildAt(i);
                    if (v instanceof CardLifecycle) {
                        if (active) {
                            ((CardLifecycle) v).onResume();;
                        } else {
                            ((CardLifecycle) v).onPause();
                        }
                    }
                }
            }
        }
    }

    private void refreshHeader() {
        // Cancels any queued header refresh, because this call already brings the header up to
        // date.
        refreshTask.cancel();

        boolean vipEnabled = LockscreenManager.getInstance().isEnabled();

        if (vipEnabled) {
            setHeaderIcon(R.drawable.ic_golden_crown);

            SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.v2_opera_max_vip));
            StringUtils.appendIcon(this, builder, crownDrawable, 0);

            headerLabel.setText(builder);
        } else {
            setHeaderIcon(R.drawable.ic_crown_greyedout);
            headerLabel.setText(R.string.v2_turn_on_vip);
        }

        // The switch is set only when it disagrees with the real VIP state, so a refresh does not
        // reset a switch that is already correct.
        if (vipEnabled != vipSwitch.isChecked())
            vipSwitch.setChecked(vipEnabled);
    }

    // Toggles VIP mode shortly after a click on the header icon or the switch
    private static class DebouncedClickListener extends DelayedTask implements View.OnClickListener {
        @Override
        protected void runTask() {
            LockscreenManager.getInstance().toggle();
        }

        @Override
        public void onClick(View view) {
            // The click only schedules the task; the toggle happens later in runTask and reads the
            // current state from LockscreenManager.
            schedule(250L);
        }
    }

    /**
     * Card order is fixed by the checks below. For example, with VIP off, privacy off, nothing
     * preinstalled, mobile savings on, Wi-Fi savings off and no Facebook card, the list is
     * VipOptIn, RiskyApps, WastedData. RiskyApps and PrivacyReport exclude each other, as do
     * WastedData and SavingsReport, so at most four types are wanted, which matches the initial
     * capacity.
     */
    private void refreshCards() {
        LoungeSnapshot snapshot = new LoungeSnapshot(VIPLoungeActivity.this);
        List<CardType> newCardTypes = new ArrayList<CardType>(4);

        if (!snapshot.vipEnabled)
            newCardTypes.add(CardType.VipOptIn);
        if (!snapshot.privacyEnabled && !PreinstallHandler.getInstance().isInstalled())
            newCardTypes.add(CardType.RiskyApps);
        if (!snapshot.allSavingsOn())
            newCardTypes.add(CardType.WastedData);
        if (FacebookWebViewCard.shouldShow())
            newCardTypes.add(CardType.FacebookWebView);
        if (snapshot.privacyEnabled)
            newCardTypes.add(CardType.PrivacyReport);
        if (snapshot.allSavingsOn())
            newCardTypes.add(CardType.SavingsReport);

        // Reuse existing cards where possible, moving them into the wanted order
        int newCardCount = newCardTypes.size();
        // After step i, positions 0 to i hold the first i+1 wanted types. An existing card is
        // therefore always found at index i or later and is moved forward. Moving a card does not
        // call any lifecycle methods.
        for (int i = 0; i < newCardCount; i++) {
            CardType cardType = newCardTypes.get(i);
            int index = indexOfCard(cardType);
            if (index >= 0) {
                if (index != i) {
                    View card = cardsContainer.getChildAt(index);
                    cardsContainer.removeViewAt(index);
                    cardsContainer.addView(card, i, createCardLayoutParams());
                }
            } else {
                View card = createCard(cardType, snapshot);
                cardsContainer.addView(card, i, createCardLayoutParams());
                // A new card gets onCreate with this activity as its host, and gets onResume only
                // while the screen is active.
                if (card instanceof CardLifecycle) {
                    ((CardLifecycle)card).onCreate(this);
                    if (cardsActive)
                        ((CardLifecycle) card).onResume();
                }
            }
        }

        // Whatever is left past the wanted cards belongs to types that no longer qualify, and is
        // removed and destroyed.
        removeCardsFrom(newCardCount);

        // Reused cards are not configured by createCard, so the WastedData and RiskyApps cards are
        // updated from the same snapshot after every rebuild; findCard returns null when a type is
        // absent, and both update methods accept that.
        View wastedDataCard = findCard(CardType.WastedData);
        updateWastedData(wastedDataCard, snapshot);

        View riskyAppsCard = findCard(CardType.RiskyApps);
        updateRiskyApps(riskyAppsCard, snapshot);
    }

    private View createCard(CardType cardType, LoungeSnapshot snapshot) {
        // The factory builds the view with the container's context. Only VipOptIn, WastedData and
        // RiskyApps need extra setup before the view is inserted; other types are returned as
        // built.
        View card = cardType.factory.create(cardsContainer.getContext());
        switch (cardType) {
            case VipOptIn:
                if (card instanceof EnableLockscreenCard)
                    ((EnableLockscreenCard) card).setSendToVIPLounge(false);
                break;
            case WastedData:
                updateWastedData(card, snapshot);
                break;
            case RiskyApps:
                updateRiskyApps(card, snapshot);
                break;
        }
        return card;
    }

    /**
     * Each card fills the container width, wraps its height and gets a normal top margin. A moved
     * card is given new params too, so every card keeps the same spacing.
     */
    private LinearLayout.LayoutParams createCardLayoutParams() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.v2_padding_normal);
        return layoutParams;
    }

    /**
     * Returns the position of the first child the type's factory recognizes, or -1 when there is
     * none; findCard below does the same search but returns the view itself or null.
     */
    private int indexOfCard(CardType cardType) {
        int cardCount = cardsContainer.getChildCount();
        for (int i = 0; i < cardCount; i++) {
            View child = cardsContainer.getChildAt(i);
            if (cardType.factory.matches(child))
                return i;
        }
        return -1;
    }

    private View findCard(CardType cardType) {
        int cardCount = cardsContainer.getChildCount();
        for (int i = 0; i < cardCount; i++) {
            View child = cardsContainer.getChildAt(i);
            if (cardType.factory.matches(child))
                return child;
        }
        return null;
    }


    // Removes all cards at and after the given position, releasing them
    private void removeCardsFrom(int i) {
        // The loop keeps removing the child at position i until the count drops to i, so a call
        // with 0 empties the container. Each lifecycle card is paused first if active and then
        // destroyed.
        if (cardsContainer != null) {
            while (cardsContainer.getChildCount() > i) {
                View card = cardsContainer.getChildAt(i);
                cardsContainer.removeViewAt(i);
                if (card instanceof CardLifecycle) {
                    if (cardsActive)
                        ((CardLifecycle) card).onPause();
                    ((CardLifecycle) card).onDestroy();
                }
            }
        }
    }

    /**
     * Captures VIP, savings, privacy and timeline state once, so every decision in a single
     * refreshCards call uses the same values even if a manager changes while the list is rebuilt.
     */
    private static class LoungeSnapshot {
        final boolean vipEnabled;
        final boolean mobileSavingsOn;
        final boolean wifiSavingsOn;
        final boolean privacyEnabled;
        final TimelineFilter timelineFilter;

        LoungeSnapshot(Context context) {
            vipEnabled = LockscreenManager.getInstance().isEnabled();
            // The boolean argument chooses the network: true reads mobile savings and false reads
            // Wi-Fi savings.
            mobileSavingsOn = UiUtils.isSavingsOn(context, true);
            wifiSavingsOn = UiUtils.isSavingsOn(context, false);
            privacyEnabled = UiUtils.isPrivacyEnabled(context);
            timelineFilter = UiUtils.currentTimelineFilter();
        }

        public boolean allSavingsOn() {
            return mobileSavingsOn && wifiSavingsOn;
        }

        public boolean noSavingsOn() {
            return !mobileSavingsOn && !wifiSavingsOn;
        }
    }

    private void updateWastedData(View wastedDataView, LoungeSnapshot snapshot) {
        if (!snapshot.allSavingsOn()) {
            if (wastedDataView != null && wastedDataView instanceof WastedDataCard) {
                // Points the card at the network or networks whose savings are off. Both off gives
                // Both; mobile off and Wi-Fi on gives Mobile; mobile on and Wi-Fi off gives Wifi.
                // When both are on, the card is not wanted and nothing is set.
                TimelineFilter filter = snapshot.noSavingsOn() ? TimelineFilter.Both
                        : !snapshot.mobileSavingsOn ? TimelineFilter.Mobile
                        : TimelineFilter.Wifi;
                ((WastedDataCard) wastedDataView).setFilter(filter, 2);
            }
        }
    }

    private void updateRiskyApps(View riskyAppsCard, LoungeSnapshot snapshot) {
        // The card is updated only while nothing is preinstalled, which matches the condition
        // refreshCards uses to include it; it receives the snapshot's current timeline filter.
        if (!PreinstallHandler.getInstance().isInstalled())
            if (riskyAppsCard != null && riskyAppsCard instanceof YouAreAtRiskCard) {
                ((YouAreAtRiskCard) riskyAppsCard).setFilter(snapshot.timelineFilter, 1);
            }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            switch (item.getItemId()) {
                // The home item is the up arrow enabled in initToolbar; it closes the screen, and
                // every other item goes to the superclass.
                case android.R.id.home:
                    finish();
                    return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // The exit transition is applied right after the superclass finish, so back, up and any
        // other finish all leave with the same animation.
        UiUtils.finishWithTransition(this);
    }

    @Override
    public void requestCardRemoval(View card) {
        refreshCards();
    }
}
