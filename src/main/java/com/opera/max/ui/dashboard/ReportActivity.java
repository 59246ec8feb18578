/*
 * Shows a result screen for a savings or privacy action. A ReportParams read from the launching
 * intent picks the toolbar title, the icons and labels of a progress animation, and the cards that
 * fill the card container. onCreate reads the params, finishes at once if required extras are
 * missing, and sets up views, toolbar and card factory. onResume starts the entrance animation,
 * which adds the cards only when it ends. It also starts a once-a-second check that closes the
 * screen when the reported state stops holding. Views that are CardHosts are tracked so they
 * receive the activity's resume, pause and destroy calls.
 */
package com.opera.max.ui.dashboard;

import com.opera.max.global.R;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ui.ActivityUtils;
import dialogs.RateUsDialog;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import app.ui.listeners.BaseActivity;
import app.ui.listeners.ReportActivityTask;

import com.opera.max.BoostApplication;
import com.opera.max.ads.AdManager;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.ui.grace.ResultProgressView;
import com.opera.max.ui.v2.cards.AdCard;
import com.opera.max.ui.v2.cards.AdCardCarousel;
import com.opera.max.ui.v2.cards.CardFactory;
import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.ui.v2.cards.CardListener;
import com.opera.max.ui.v2.cards.PrivacyReportCard;
import com.opera.max.ui.v2.cards.RateUsCard;
import com.opera.max.ui.v2.cards.ResultCallback;
import com.opera.max.ui.v2.cards.SavingsReportCard;
import com.opera.max.ui.v2.cards.WastedReportCard;
import com.opera.max.ui.v2.cards.WhyAdsCard;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.MainThread;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.util.StringKeys;
import com.opera.max.util.TimeSpanFormatter;
import com.opera.max.web.AuthTypes;
import com.opera.max.web.BoostManager;
import com.opera.max.web.PlanManager;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.WebConnectionManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReportActivity extends BaseActivity implements CardListener, ResultCallback {

    /**
     * Describes one report: action type, data period and format, plus ad placements and time
     * added. All fields are final. The flag fields are computed once in the constructor from
     * app-wide state, so two params built from equal arguments at different moments can differ.
     */
    public static class ReportParams {
        public final ResultType type;
        public final DataMode period;
        public final ResultFormat format;
        public final boolean isNotPremium;
        public final boolean showsBanner;
        public final boolean showsTip;
        public final boolean showsCards;
        public final boolean hasBoostStats;
        public final AdPosition adPosition;
        public final AdPosition skinnyAdPosition;
        public final long timeAdded;

        public ReportParams(ResultType type, DataMode period, ResultFormat format) {
            // Defaults are Normal for the main ad, Top for the skinny ad, and no time added.
            this(type, period, format, AdPosition.Normal, AdPosition.Top, 0L);
        }

        public ReportParams(ResultType type, DataMode period, ResultFormat format, AdPosition adPosition, AdPosition skinnyAdPosition, long timeAdded) {
            this.type = type;
            this.period = period;
            this.format = format;
            this.adPosition = adPosition;
            this.skinnyAdPosition = skinnyAdPosition;
            this.timeAdded = timeAdded;

            // With a VPN disconnect reason set, every flag gated on it is false. showsCards depends
            // only on the period.
            Context context = BoostApplication.getAppContext();
            boolean isPremium = VpnStateController.getInstance(context).hasDisconnectReason();
            this.isNotPremium = !isPremium;
            this.showsTip = !isPremium && SettingsFacade.isMobileSavingsOn();
            this.showsBanner = !isPremium && SettingsFacade.isWifiSavingsOn();
            // Boost stats need the gate above, any enabled connection reported by
            // WebConnectionManager, and an active level on the current boost timer.
            this.hasBoostStats = !isPremium
                    && WebConnectionManager.ensureInstance(context).isAnyEnabled()
                    && BoostTimerManager.getInstance().getTimer().isLevelActive();
            this.showsCards = UiUtils.isTimelineVisible(period);
        }

        public boolean isMobile() {
            return period == DataMode.Mobile;
        }
        public boolean isWifi() {
            return period == DataMode.Wifi;
        }
        public boolean isPrivacy() { return type == ResultType.Privacy; }
        public boolean isPrivacyScanOn() { return isPrivacy() && format == ResultFormat.ScanOnState; }
        public boolean isPrivacyScanOff() { return isPrivacy() && format == ResultFormat.ScanOffState; }
        public boolean isSavings() { return type == ResultType.Savings; }
        public boolean isSavingsScanOn() { return isSavings() && format == ResultFormat.ScanOnState; }
        public boolean isSavingsScanOff() { return isSavings() && format == ResultFormat.ScanOffState; }
        /** What a report stands for, by its format: a scan turned off has nothing to show. */
        public boolean isEmptyReport() { return format == ResultFormat.ScanOffState; }
        /** Time added without the animation: a plain confirmation. */
        public boolean isLowPriority() { return format == ResultFormat.AddTime; }
        /** Time added with the animation that highlights it. */
        public boolean isHighlight() { return format == ResultFormat.AddTimeAnimate; }
        /** A scan turned on. */
        public boolean isCelebration() { return format == ResultFormat.ScanOnState; }

        /**
         * Rebuilds params from the extras that writeToIntent writes. Type, period and format are
         * required; if any is absent, defaultValue is returned, and onCreate passes null so the
         * screen then finishes. Ad positions fall back to null rather than to the short
         * constructor's defaults, and timeAdded falls back to 0.
         */
        public static ReportParams fromIntent(Intent intent, ReportParams defaultValue) {
            ResultType type = ResultType.fromIntent(intent);
            DataMode period = DataMode.fromIntent(intent, null);
            ResultFormat format = ResultFormat.fromIntent(intent, null);
            AdPosition adPosition = AdPosition.fromIntent(intent, false, null);
            AdPosition skinnyAdPosition = AdPosition.fromIntent(intent, true, null);
            long timeAdded = intent.getLongExtra("com.opera.max.ui.dashboard.ReportActivity.Params.timeAdded", 0L);
            if (type == null || period == null || format == null)
                return defaultValue;
            return new ReportParams(type, period, format, adPosition, skinnyAdPosition, timeAdded);
        }

        /**
         * The ad positions are written only when non-null, so a null position is still null after
         * the round trip through fromIntent.
         */
        public void writeToIntent(Intent intent) {
            type.writeToIntent(intent);
            period.writeTo(intent);
            format.writeToIntent(intent);
            if (adPosition != null) {
                adPosition.writeToIntent(intent, false);
            }
            if (skinnyAdPosition != null) {
                skinnyAdPosition.writeToIntent(intent, true);
            }
            intent.putExtra("com.opera.max.ui.dashboard.ReportActivity.Params.timeAdded", timeAdded);
        }
    }

    /**
     * Stored in an intent by ordinal, so reordering these constants changes how existing intents
     * are read.
     */
    public enum ResultType {
        Savings,
        Privacy,
        ;

        public static ResultType fromIntent(Intent intent) {
            // A missing extra yields null, which makes ReportParams.fromIntent return its default.
            // A present extra must hold 0 or 1, the only ordinals here.
            if (!intent.hasExtra("ResultType")) return null;
            int ordinal = intent.getIntExtra("ResultType", 0);
            return values()[ordinal];
        }

        public void writeToIntent(Intent intent) {
            intent.putExtra("ResultType", ordinal());
        }
    }

    /**
     * AddTime and AddTimeAnimate report added time, and ScanOnState and ScanOffState report a
     * state change. ReportDirect shows a report card plus ads instead of the factory's card list.
     */
    public enum ResultFormat {
        AddTime,
        AddTimeAnimate,
        ScanOnState,
        ScanOffState,
        ReportDirect,
        ;

        public static ResultFormat fromIntent(Intent intent, ResultFormat defaultValue) {
            // Stored as a Serializable enum. A null intent, a missing extra or an object of
            // another type gives defaultValue.
            Serializable o = intent != null ? intent.getSerializableExtra("ResultActivity.Format") : null;
            return o instanceof ResultFormat ? (ResultFormat)o : defaultValue;
        }

        public void writeToIntent(Intent intent) {
            intent.putExtra("ResultActivity.Format", this);
        }
    }


    /**
     * Upper bound passed to CardFactory.getCards for the default card list. The field is static
     * and mutable, so it is shared by every instance.
     */
    public static int maxCards = 5;

    private ResultProgressView progressView;
    private View contentView;
    private ViewGroup cardContainer;
    /**
     * Holds only the added views that are CardHosts, in the order they were added. These get
     * onResume, onPause and onDestroy forwarded from the activity.
     */
    private final List cards = new ArrayList();
    private ReportParams params;
    /**
     * Stays true until the entrance animation reveals the content. While it is true, onResume
     * restarts the animation and setupToolbar shows the in-progress title.
     */
    private boolean animationPending = true;
    /**
     * Set when a RateUsCard is added; the RateUsDialog is then not shown after the animation.
     */
    private boolean hasRateUsCard;
    /**
     * Counts the ad retries scheduled so far; addAdCards stops scheduling after three.
     */
    private int adRetryCount;
    /**
     * Tracks the resumed state so that cards added after onResume are resumed at once. The layout
     * watcher reads it to animate only a resumed screen.
     */
    private boolean resumed;
    /**
     * Optional card choice read from the intent and passed to CardFactory.getCards; null when the
     * intent has none.
     */
    private CardFactory.CardId cardOptions;

    private final Handler handler = MainThread.getInstance().getHandler();
    /**
     * Posted on the main-thread handler to call back into retryAddAds. onDestroy removes it so no
     * retry runs after teardown.
     */
    private final Runnable retryAdRunnable = new ReportActivityTask(this);
    // Closes the screen once the reported state no longer holds, otherwise checks again a second later.
    private final Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isResultValid()) {
                finish();
            } else {
                MainThread.getInstance().getHandler().postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Used only for the privacy AddTime case, where the content must be measured before it slides
     * in.
     */
    private final LayoutWatcher layoutWatcher = new LayoutWatcher();

    @Override
    public void finish() {
        // Every close of this screen goes through here, including the validity checks, so the
        // transition override applies to all of them.
        super.finish();
        ActivityUtils.overrideEnterTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without type, period and format there is nothing to report, so the screen closes before
        // any layout is inflated.
        params = ReportParams.fromIntent(getIntent(), null);
        if (params == null) {
            finish();
            return;
        }

        setContentView(R.layout.report_activity_layout);


        progressView = (ResultProgressView) findViewById(R.id.progress_view);
        contentView = findViewById(R.id.content);
        cardContainer = (ViewGroup) findViewById(R.id.card_container);

        cardOptions = CardFactory.CardId.fromIntent(getIntent(), null);

        // Order matters here. prepareViews and setupProgressItems need the views found above.
        // setupToolbar reads animationPending while it is still true, so it shows the in-progress
        // title.
        prepareViews();

        setupProgressItems();

        setupToolbar();

        // This only hands the params to the factory. The cards themselves are added when the
        // entrance animation ends.
        initCards();

        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.RESULT_SCREEN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The layout listener is detached and running transitions are ended before each hosted
        // card is destroyed and a pending ad retry is dropped.
        layoutWatcher.detach();

        if (cardContainer != null) {
            TransitionManager.endTransitions(cardContainer);
        }

        for (Object card : cards) {
            ((CardHost)card).onDestroy();
        }

        handler.removeCallbacks(retryAdRunnable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;

        // Stops the repeating validity check while paused; onResume checks again and re-posts it.
        MainThread.getInstance().getHandler().removeCallbacks(finishRunnable);

        // Cancelling sets the listener's cancelled flag, so its end callback adds no cards.
        // animationPending stays true, and onResume then starts the animation again.
        cancelProgressAnimation();

        for (Object card : cards) {
            ((CardHost)card).onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AuthTypes.onRequestPermissionsResult(this, requestCode, permissions, grantResults, null);
        StringKeys.handlePermissionResult(this, requestCode, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;

        // The first check runs immediately, so a screen reopened after the state changed closes at
        // once rather than a second later.
        if (!isResultValid()) {
            finish();
        } else {
            MainThread.getInstance().getHandler().postDelayed(finishRunnable, 1000L);
        }

        // Starts the animation on the first resume, or restarts one cancelled in onPause.
        if (animationPending) {
            startEntranceAnimation();
        }

        for (Object card : cards) {
            ((CardHost)card).onResume();
        }
    }

    @Override
    public void onResult(Transition provider) {
        // Makes the next layout change in the card container, such as a card being removed, run
        // the given transition.
        if (cardContainer != null)
            TransitionManager.beginDelayedTransition(cardContainer, provider);
    }

    @Override
    public void requestCardRemoval(View view) {
        removeCard(view);
    }

    public static void start(Context context, ReportParams params) {
        Intent intent = new Intent(context, ReportActivity.class);

        // With CLEAR_TOP, an existing ReportActivity in the task is brought back and the
        // activities above it are closed. A null params writes no extras, so the started screen
        // finishes in onCreate.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (params != null)
            params.writeToIntent(intent);

        ActivityUtils.startActivityWithExitTransition(context, intent);
    }

    /**
     * Derives the format from live state. Savings with the timeline active for the period gives
     * ScanOnState, and so does privacy while the boost card should show; every other case gives
     * ScanOffState. For example, Savings on Wifi with the Wifi timeline inactive opens the
     * scan-off report. Unlike start, this sets no intent flags.
     */
    public static void startWithResult(Context context, ResultType type, DataMode period, CardFactory.CardId cardOptions) {
        ResultFormat format;
        if (type == ResultType.Savings) {
            format = UiUtils.isTimelineActive(context, period) ? ResultFormat.ScanOnState : ResultFormat.ScanOffState;
        } else {
            format = UiUtils.shouldShowBoostCard(context) ? ResultFormat.ScanOnState : ResultFormat.ScanOffState;
        }

        ReportParams params = new ReportParams(type, period, format);

        Intent intent = new Intent(context, ReportActivity.class);
        params.writeToIntent(intent);

        if (cardOptions != null) {
            cardOptions.putInIntent(intent);
        }

        ActivityUtils.startActivityWithExitTransition(context, intent);
    }

    /**
     * Adds each view at full width with a top card margin. The parameter shadows the field, and
     * the tracked list is this.cards. Only CardHost views are tracked, and they are resumed at
     * once if the activity already is, since its onResume has passed. A null or empty list does
     * nothing.
     */
    private void addCards(List cards) {
        if (cards == null || cards.isEmpty())
            return;

        int cardMargin = getResources().getDimensionPixelSize(R.dimen.card_margin);
        for (Object card : cards) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = cardMargin;
            cardContainer.addView((View)card, lp);
            if (card instanceof CardHost) {
                CardHost host = (CardHost)card;
                this.cards.add(card);
                host.setHost(this);
                if (resumed) {
                    host.onResume();
                }
            }
            if (card instanceof RateUsCard) {
                hasRateUsCard = true;
            }
        }
    }

    /**
     * Takes the first provider with positive weight, in the order carousel, big ad, skinny ad, and
     * adds its card. The why-ads card follows when it also has weight. If no provider qualifies,
     * it tries again a second later. The count goes 0, 1, 2 across three scheduled retries, and
     * the fourth failure stops.
     */
    private void addAdCards() {
        CardFactory.CardProvider selectedFactory = null;
        if (AdCardCarousel.resultCarouselProvider.getWeight(this, params) > 0) {
            selectedFactory = AdCardCarousel.resultCarouselProvider;
        } else if (AdCard.adBigProvider.getWeight(this, params) > 0) {
            selectedFactory = AdCard.adBigProvider;
        } else if (AdCard.adSkinnyProvider.getWeight(this, params) > 0) {
            selectedFactory = AdCard.adSkinnyProvider;
        }

        if (selectedFactory != null) {
            List adCards = new ArrayList();
            adCards.add(createCard(selectedFactory));
            if (WhyAdsCard.whyAdsProvider.getWeight(this, params) > 0) {
                adCards.add(createCard(WhyAdsCard.whyAdsProvider));
            }
            addCards(adCards);
        } else if (adRetryCount++ < 3) {
            handler.postDelayed(retryAdRunnable, 1000L);
        }
    }
    // called from {@link ReportActivityTask}
    public static void retryAddAds(ReportActivity activity) {
        // Each call may schedule another retry through addAdCards until the count reaches three.
        activity.addAdCards();
    }

    private void addDefaultCards() {
        addCards(CardFactory.getCards(this, params, maxCards, cardOptions));
    }

    private void addModeCards() {
        // ReportDirect shows one report card, then ads if the plan allows ads for the boost
        // result. The privacy report card is skipped while a boost is active. Every other format
        // takes the factory's list, capped at maxCards.
        if (params.format == ResultFormat.ReportDirect) {
            if (params.isPrivacy()) {
                if (!BoostManager.isBoostActive()) {
                    addPrivacyCard();
                }
            } else {
                addSavingsCard();
            }
            if (PlanManager.getInstance().canShowAd(AdManager.AdSource.BoostResult)) {
                addAdCards();
            }
        } else {
            addDefaultCards();
        }
    }

    private void addPrivacyCard() {
        List cards = new ArrayList();
        cards.add(createCard(PrivacyReportCard.privacyReportProvider));
        addCards(cards);
    }

    private void addSavingsCard() {
        List cards = new ArrayList();
        // The savings report is used when the tip is shown, which needs the gate clear and mobile
        // savings on; otherwise the wasted-data report is used.
        cards.add(params.showsTip ? createCard(SavingsReportCard.savingsReportProvider) : createCard(WastedReportCard.wastedReportProvider));
        addCards(cards);
    }

    /**
     * Returns false for a view that is not in the container. A hosted card is paused before it
     * leaves the view tree and destroyed after, then dropped from the tracked list. This is the
     * same sequence it gets on activity teardown.
     */
    private boolean removeCard(View card) {
        if (cardContainer.indexOfChild(card) == -1)
            return false;

        boolean hasHost = card instanceof CardHost;

        if (hasHost) {
            ((CardHost)card).onPause();
        }

        cardContainer.removeView(card);

        if (hasHost) {
            ((CardHost)card).onDestroy();
            cards.remove(card);
        }

        return true;
    }

    private View createCard(CardFactory.CardProvider provider) {
        // Each card view is created for this activity and bound to the current params before it is
        // added.
        View view = provider.createView(this);
        provider.bindView(view, params);
        return view;
    }

    private void initCards() {
        CardFactory.initCards(this, params);
    }

    /**
     * The report still holds while live state agrees with the format. ScanOnState, AddTime and
     * AddTimeAnimate need it active, ScanOffState needs it inactive, and ReportDirect always
     * holds. Privacy checks whether the boost card should show; savings checks network activity
     * for mobile or not, per the period. For example, a mobile Savings ScanOnState report closes
     * once mobile is no longer active.
     */
    private boolean isResultValid() {
        boolean isActive = false;
        if (params.isPrivacy()) {
            isActive = UiUtils.shouldShowBoostCard(this);
        } else {
            isActive = UiUtils.isNetworkActive(this, params.isMobile());
        }
        if ((isActive && params.format == ResultFormat.ScanOnState) ||
                (!isActive && params.format == ResultFormat.ScanOffState) ||
                params.format == ResultFormat.ReportDirect ||
                (isActive && params.format == ResultFormat.AddTime) ||
                (isActive && params.format == ResultFormat.AddTimeAnimate)) {
            return true;
        }
       return false;
    }

    private void prepareViews() {
        // Privacy AddTime skips the progress stage: the progress view is hidden and the watcher
        // waits for the content's first layout.
        if (params.isPrivacy() && params.format == ResultFormat.AddTime) {
            progressView.setVisibility(View.GONE);
            layoutWatcher.attach();
        } else {
            // the content stays hidden until the entrance animation reveals it
            contentView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills three progress steps, each with one icon and one label. Savings picks the first icon
     * by period. Privacy AddTimeAnimate shows adding-time progress and the duration formatted from
     * timeAdded. Other privacy formats use neutral icons with the savings labels.
     */
    private void setupProgressItems() {

        Drawable icons[];
        String labels[];

        if (params.isSavings()) {
            icons = new Drawable[]{
                    DrawableHelper.getTintedDrawable(this, params.isMobile() ? R.drawable.savings_mobile_icon : R.drawable.savings_wifi_icon, R.dimen.icon_size, R.color.icon_fg_tint),
                    DrawableHelper.getTintedDrawable(this, R.drawable.second_icon, R.dimen.icon_size, R.color.icon_fg_tint),
                    DrawableHelper.getTintedDrawable(this, R.drawable.third_icon, R.dimen.icon_size, R.color.icon_fg_tint)
            };
            labels = new String[]{
                    getString(R.string.v2_data_saved),
                    getString(R.string.v2_boosting_used_data),
                    getString(R.string.v2_estimate_based_on_averages)
            };

            progressView.setContent(icons, labels);
        } else if (params.isPrivacy()) {
            if (params.format == ResultFormat.AddTimeAnimate) {
                icons = new Drawable[]{
                        DrawableHelper.getTintedDrawable(this, R.drawable.first_icon, R.dimen.icon_size, R.color.icon_fg_tint),
                        DrawableHelper.getTintedDrawable(this, R.drawable.add_time_progress_icon, R.dimen.icon_size, R.color.icon_fg_tint),
                        DrawableHelper.getTintedDrawable(this, R.drawable.third_icon, R.dimen.icon_size, R.color.icon_fg_tint)
                };
                labels = new String[]{
                        getString(ResourceMapper.getStringId(PromoStringKey.v2_adding_time_progress)),
                        getString(ResourceMapper.getStringId(PromoStringKey.DREAM_PS_ADDED_TO_PRIVACY_PROTECTION_TIME_HEADER),
                                TimeSpanFormatter.formatDurationFull(this, params.timeAdded, false, false, false)),
                        getString(R.string.v2_estimate_based_on_averages)
                };

                progressView.setContent(icons, labels);
            } else {
                icons = new Drawable[]{
                        DrawableHelper.getTintedDrawable(this, R.drawable.first_icon, R.dimen.icon_size, R.color.icon_fg_tint),
                        DrawableHelper.getTintedDrawable(this, R.drawable.second_icon, R.dimen.icon_size, R.color.icon_fg_tint),
                        DrawableHelper.getTintedDrawable(this, R.drawable.third_icon, R.dimen.icon_size, R.color.icon_fg_tint)
                };
                labels = new String[]{
                        getString(R.string.v2_data_saved),
                        getString(R.string.v2_boosting_used_data),
                        getString(R.string.v2_estimate_based_on_averages)
                };

                progressView.setContent(icons, labels);
            }
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // animationPending is still true here, so AddTimeAnimate starts with the adding-time
            // text.
            actionBar.setTitle(getStatusText(animationPending));
        }
    }

    /**
     * For savings, ScanOnState, or ReportDirect with the tip shown, gives the turned-on title, and
     * every other format gives the turned-off title. Mobile periods use promo strings when the
     * edition check passes. For privacy, the adding-time text shows only while AddTimeAnimate is
     * animating. After that, the on text covers the time formats, ScanOnState and ReportDirect
     * with boost stats; the rest get the off text.
     */
    private String getStatusText(boolean displaysAnimation) {
        if (params.isSavings()) {
            if (params.format == ResultFormat.ScanOnState ||
                    (params.format == ResultFormat.ReportDirect && params.showsTip)) {
                if (FeatureFlags.getEdition().isNotSamsungGo() && params.isMobile()) {
                    return getString(ResourceMapper.getStringId(PromoStringKey.DREAM_ULTRA_DATA_SAVING_MODE_ENABLED_MBODY_ABB));
                } else {
                    return getString(R.string.v2_savings_mobile_turned_on_title);
                }
            }
            if (FeatureFlags.getEdition().isNotSamsungGo() && params.isMobile()) {
                return getString(ResourceMapper.getStringId(PromoStringKey.v2_samsung_notification_mobile_savings_turned_off));
            } else {
                return getString(R.string.v2_savings_mobile_turned_off_title);
            }
        }
        if (displaysAnimation && params.format == ResultFormat.AddTimeAnimate) {
            return getString(ResourceMapper.getStringId(PromoStringKey.v2_adding_time_progress));
        }
        if (params.format == ResultFormat.AddTime ||
                params.format == ResultFormat.AddTimeAnimate ||
                params.format == ResultFormat.ScanOnState ||
                (params.format == ResultFormat.ReportDirect && params.hasBoostStats)) {
            return getString(FeatureFlags.getInstance().getPrivacyText(FeatureFlags.PrivacyAction.PrivacyOn));
        }
        return getString(FeatureFlags.getInstance().getPrivacyText(FeatureFlags.PrivacyAction.PrivacyOff));
    }

    private void startEntranceAnimation() {
        if (params.isPrivacy() && params.format == ResultFormat.AddTime) {
            // Returning here leaves animationPending true; the layout watcher calls back after the
            // first layout.
            if (!layoutWatcher.laidOut) {
                return;
            }

            // Cleared before cards are added, so a later onResume cannot add them a second time.
            animationPending = false;

            addModeCards();

            contentView.setAlpha(0.f);
            // The content starts one content-height below its place and fades in over one second,
            // after 300 ms. Before layout the height would be 0 and nothing would slide.
            contentView.setTranslationY(contentView.getHeight());
            contentView.animate().setStartDelay(300L).setDuration(1000L).alpha(1.f).translationY(0)
                    .setInterpolator(new DecelerateInterpolator()).start();

            if (!hasRateUsCard) {
                RateUsDialog.showIfNeeded(ReportActivity.this);
            }
        } else {
            // All other cases run the progress animation first. Only an uncancelled end reveals
            // the content and adds the cards.
            Animator animator = progressView.getProgressAnimation();
            animator.addListener(new AnimatorListenerAdapter() {

                // A cancel is followed by an end callback. This flag keeps a cancelled run from
                // adding cards or revealing content.
                boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    cancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled) {
                        addModeCards();

                        DecelerateInterpolator interpolator = new DecelerateInterpolator();
                        // The progress view shrinks to half size and fades out, while the content
                        // slides up over the same 800 ms.
                        progressView.animate().setDuration(800L)
                                .scaleX(0.5f).scaleY(0.5f).alpha(0.f).setInterpolator(interpolator).start();

                        contentView.setVisibility(View.VISIBLE);
                        contentView.setAlpha(0.f);
                        contentView.setTranslationY(contentView.getHeight());
                        contentView.animate().alpha(1.f).setDuration(800L).translationY(0)
                                .setInterpolator(interpolator).start();

                        animationPending = false;

                        if (!hasRateUsCard) {
                            RateUsDialog.showIfNeeded(ReportActivity.this);
                        }

                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null) {
                            // Passing false replaces the adding-time text, if it is shown, with
                            // the final title.
                            actionBar.setTitle(getStatusText(false));
                        }
                    }
                    // The listener removes itself after either outcome, so it serves one run only.
                    animation.removeListener(this);
                }
            });
            animator.setStartDelay(300L);
            animator.start();
        }
    }

    private void cancelProgressAnimation() {
        Animator animator = progressView.getProgressAnimation();
        // Used from onPause. The end callback still fires, but the cancelled flag stops it from
        // adding cards.
        animator.cancel();
    }

    // Waits for the first layout of the content so its height is known before it is animated in.
    private class LayoutWatcher {
        /**
         * Set once by the first global layout and never reset; startEntranceAnimation waits for
         * it.
         */
        boolean laidOut;

        private boolean attached;

        private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener
                = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Acts on the first layout only, then unregisters. It animates only a resumed
                // screen whose animation has not run; otherwise onResume starts it.
                if (!laidOut) {
                    laidOut = true;
                    detach();
                    if (resumed && animationPending) {
                        startEntranceAnimation();
                    }
                }
            }
        };

        void attach() {
            // Does nothing after the first layout, when the listener is already registered, or
            // without a content view.
            if (laidOut || attached || contentView == null)
                return;

            ViewTreeObserver treeObserver = contentView.getViewTreeObserver();
            // Registers only on a live observer, and records this so detach knows there is a
            // listener to remove.
            if (treeObserver != null && treeObserver.isAlive()) {
                treeObserver.addOnGlobalLayoutListener(globalLayoutListener);
                attached = true;
            }
        }

        void detach() {
            if (attached && contentView != null) {
                ViewTreeObserver treeObserver = contentView.getViewTreeObserver();
                if (treeObserver != null && treeObserver.isAlive()) {
                    treeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
                }
            }
            // Cleared even when the observer is no longer alive, so the flag always matches a
            // fresh state.
            attached = false;
        }
    }

    /**
     * Placement for the main ad and the skinny ad, stored under separate extra keys chosen by the
     * skinny flag. A missing value or one of another type returns defaultValue.
     */
    public enum AdPosition {
        Normal,
        Top,
        ;

        public static AdPosition fromIntent(Intent intent, boolean skinny, AdPosition defaultValue) {
            Serializable o = skinny ?
                    (intent != null ? intent.getSerializableExtra("ResultActivity.AdPositionSkinny") : null) :
                    (intent != null ? intent.getSerializableExtra("ResultActivity.AdPosition") : null);
            return o instanceof AdPosition ? (AdPosition)o : defaultValue;
        }

        public void writeToIntent(Intent intent, boolean skinny) {
            if (skinny) {
                intent.putExtra("ResultActivity.AdPositionSkinny", this);
            } else {
                intent.putExtra("ResultActivity.AdPosition", this);
            }
        }
    }
}
