/*
 * A card that asks the user to rate the app in the store. Both selection rules share the same
 * gates: not yet rated, branding does not disable rate-us, at least five counted main-screen
 * visits, a three-day gap since the card was last shown, and a current version that differs from
 * the stored feedbackVersion. The primary button marks the app rated, then opens the store page.
 * onResume posts a refresh runnable once the rated or version gate closes, and only if the host
 * given to setHost is a CardListener.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.ui.v2.timeline.TimelineController;
import com.opera.max.util.Clock;
import com.opera.max.util.IntentUtils;
import com.opera.max.web.BoostManager;
import dialogs.RateUsDialog;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import java.util.Collections;
import java.util.List;

public class RateUsCard extends BaseCard implements CardHost {
    /**
     * Returns -1 to hide the card and 1000 to show it. The rating-dialog check and the three-day
     * wait apply only when cardContext is non-null, so with a null context a card shown an hour
     * ago can still score 1000.
     */
    public static CardRegistry.CardItem descriptor = new CardRegistry.CardRuleBase(RateUsCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            if (AppSettings.getInstance(context).rated.getValue()) return -1;
            if (!isUsageUnrestricted(context)) return -1;
            boolean isReportCard = cardContext != null;
            if (RateUsDialog.isShowing(context) && isReportCard) return -1;
            UiTracker tracker = UiTracker.getInstance();
            // A main-screen count of 4 returns -1; a count of 5 passes this gate.
            if (tracker.getCount(UiTracker.TrackedCard.MAIN_SCREEN) < 5) return -1;
            if (tracker.hasBeenShown(UiTracker.TrackedCard.RATE_US_CARD)) {
                long currentTimeMillis = System.currentTimeMillis();
                long lastTime = tracker.getLastTime(UiTracker.TrackedCard.RATE_US_CARD);
                // Wait three days after the card was last shown
                if (currentTimeMillis < lastTime + 259200000 && isReportCard) return -1;
            }
            // Hides the card when the current version equals the stored feedbackVersion, which is
            // cast to int before the comparison.
            if (Clock.getCurrentVersion() == (int) AppSettings.getInstance(context).feedbackVersion.getValue()) return -1;
            return 1000;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Other;
        }
    };

    public static CardFactory.CardProvider scoring = new CardFactory.BaseCardProvider(RateUsCard.class) {
        @Override
        public List<CardFactory.CardId> getExcludedCards(ReportActivity.ReportParams params) {
            // Names the Share card as excluded whenever this provider is consulted.
            return Collections.singletonList(CardFactory.CardId.Share);
        }

        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            if (AppSettings.getInstance(context).rated.getValue()) return 0;
            if (!isUsageUnrestricted(context)) return 0;

            if (RateUsDialog.isShowing(context)) return 0;

            UiTracker tracker = UiTracker.getInstance();
            if (tracker.getCount(UiTracker.TrackedCard.MAIN_SCREEN) < 5) return 0;

            if (tracker.hasBeenShown(UiTracker.TrackedCard.RATE_US_CARD)) {
                long currentTimeMillis = System.currentTimeMillis();
                long lastTime = tracker.getLastTime(UiTracker.TrackedCard.RATE_US_CARD);
                if (currentTimeMillis < lastTime + 259200000) return 0;
            }

            if (Clock.getCurrentVersion() == (int) AppSettings.getInstance(context).feedbackVersion.getValue()) return 0;
            if (!params.isSavingsScanOff() && !params.isPrivacyScanOff()) return 2;

            return 0;
        }
    };
    /**
     * Host from setHost, stored untyped; scheduleRefresh posts only when it is a CardListener.
     */
    private Object owner;

    @Keep
    public RateUsCard(Context context) {
        super(context);
    }

    public RateUsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void dismissCard(RateUsCard card) {
        card.removeCard();
    }

    public static void handleRateClick(RateUsCard card, View view) {
        card.onFiveStarsClicked(view);
    }

    /**
     * True unless the partner branding is on and its flags turn rate-us off.
     */
    private static boolean isUsageUnrestricted(Context context) {
        BoostManager boostManager = BoostManager.getInstance(context);
        return !boostManager.isOemBrandingEnabled() || !boostManager.getOemFlags().disableRateUs;
    }

    private void removeCard() {
        ((CardListener) owner).requestCardRemoval(this);
    }

    private void scheduleRefresh() {
        if (owner instanceof CardListener) {
            post(new RateUsCardRunnable(this));
        }
    }

    /**
     * Sets the rated flag in AppSettings before opening the store, so getPriority and getWeight
     * exclude the card from then on.
     */
    private void onFiveStarsClicked(View view) {
        AppSettings.getInstance(getContext()).rated.setValue(true);
        TimelineController.getInstance(getContext()).setRated(true);
        IntentUtils.openStorePage(getContext(), getContext().getPackageName());
        Analytics.logEvent(AnalyticsEvent.CARD_RATE_US_RATE_5_STARS_CLICKED);
    }

    @Override
    public void setHost(Object owner) {
        this.owner = owner;
    }

    @Override
    protected void initViews() {
        super.initViews();
        iconView.setImageResource(ResourceIds2.rateUsIcon);
        setIconTint(ColorRes.iconTint);
        titleView.setText(ResourceIds.rateUsTitle);
        messageView.setText(ResourceIds.rateUsMessage);
        setPrimaryButtonText(ResourceIds.rateUsButton, new RateUsCardClickListener(this));
        // Each display records a shown time, and that time drives the three-day wait in both
        // rules.
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.RATE_US_CARD);
        Analytics.logEvent(AnalyticsEvent.CARD_RATE_US_DISPLAYED);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {
        // Refreshes only once the user has rated or the feedback version matches, which are states
        // where both rules would now hide the card.
        if (AppSettings.getInstance(getContext()).rated.getValue()
                || Clock.getCurrentVersion() == (int) AppSettings.getInstance(getContext()).feedbackVersion.getValue()) {
            scheduleRefresh();
        }
    }
}
