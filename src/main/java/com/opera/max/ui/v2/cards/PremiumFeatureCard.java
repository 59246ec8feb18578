/*
 * Advertises one randomly chosen premium feature per card instance and opens PremiumActivity on
 * click. Its registry priority, category and report weight are borrowed from UpgradeCard, and in
 * reports it lists the Upgrade and UpgradeBig cards as excluded. The feature table is built once
 * when the class loads, reading the UDS flag and the deluxe plan state at that moment. Each
 * construction then picks a row, styles the button and records a shown event.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.seldevo.PlanUtils;

import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.util.FeatureFlags;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import res.Colors;
import res.Drawables;
import res.Strings;

public class PremiumFeatureCard extends BaseCard {

    /**
     * Both methods delegate to UpgradeCard.cardPriority, so this card ranks and groups exactly as
     * that card does.
     */
    public static CardRegistry.CardItem rule = new CardRegistry.CardRuleBase(PremiumFeatureCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            return UpgradeCard.cardPriority.getPriority(context, cardState, cardContext);
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return UpgradeCard.cardPriority.getCategory();
        }
    };

    public static CardFactory.CardProvider scoreRule = new CardFactory.BaseCardProvider(PremiumFeatureCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            return UpgradeCard.ranking.getWeight(context, reportParams);
        }

        @Override
        public List getExcludedCards(ReportActivity.ReportParams reportParams) {
            return Arrays.asList(CardFactory.CardId.Upgrade,
                    CardFactory.CardId.UpgradeBig);
        }
    };

    // Each row: icon, title, message, ribbon text.
    private static final int[][] features = getFeatures();

    @Keep
    public PremiumFeatureCard(Context context) {
        super(context);
    }

    /**
     * With the UDS flag on, the table has three rows and lacks the privacyIcon row; otherwise it
     * has four. Because the result is cached in a static final field, flipping the flag or the
     * plan later has no effect on the table.
     */
    private static int[][] getFeatures() {
        if (FeatureFlags.getInstance().isUdsEnabled()) {
            return new int[][]{
                    {Drawables.featureIcon1, Strings.premiumFeature1Title,
                            PlanUtils.isDeluxeEnabled() ? Strings.premiumFeature1MessageDeluxe : Strings.premiumFeature1Message,
                            PremiumActivity.ribbonText},
                    {Drawables.featureIcon2, Strings.premiumFeature2Title,
                            Strings.premiumFeature2Message, Strings.premiumFeatureRibbon},
                    {Drawables.featureIcon3, Strings.premiumFeature3Title,
                            Strings.premiumFeature3Message, Strings.premiumFeatureRibbon}};
        }

        return new int[][]{
                {Drawables.featureIcon1, Strings.premiumFeature1Title, PlanUtils.isDeluxeEnabled() ? Strings.premiumFeature1MessageDeluxe : Strings.premiumFeature1Message, PremiumActivity.ribbonText},
                {Drawables.featureIcon2, Strings.premiumFeature2Title, Strings.premiumFeature2Message, Strings.premiumFeatureRibbon},
                {Drawables.featureIcon3, Strings.premiumFeature3Title, Strings.premiumFeature3Message, Strings.premiumFeatureRibbon},
                {Drawables.privacyIcon, Strings.premiumFeature4Title, Strings.premiumFeature4Message, Strings.premiumFeatureRibbon}
        };
    }

    public static void handleClick(PremiumFeatureCard premiumFeatureCard, View view) {
        premiumFeatureCard.onCardClicked(view);
    }

    private void onCardClicked(View view) {
        Analytics.trackEvent(AnalyticsEvent.CARD_PREMIUM_FEATURE_CARD_CLICKED);
        PremiumActivity.start(getContext());
    }

    private void bindFeature(int position) {
        ImageView iconView = this.iconView;
        // Column order is fixed: 0 icon, 1 title, 2 message, 3 ribbon text, so every row must keep
        // four entries.
        iconView.setImageResource(features[position][0]);
        this.titleView.setText(features[position][1]);
        this.messageView.setText(features[position][2]);
        // showRibbon also makes the ribbon visible, so every premium feature card carries a
        // ribbon.
        showRibbon(features[position][3]);
    }

    @Override
    protected void initViews() {
        super.initViews();

        setIconTint(Colors.accentColor);
        // nextInt(features.length) yields 0 to length-1, for example 0 to 3 for the four-row
        // table, so the index is always in range.
        bindFeature(new Random().nextInt(features.length));

        // The filled button style is applied first; the listener then becomes a 1000 ms debounced
        // click on the whole card.
        applyPrimaryButtonStyle();
        setPrimaryButtonText(Strings.premiumFeatureButton, new PremiumFeatureCardClickListener(this));
        // Shown tracking and the display event fire on every construction, even if the card is
        // never attached to a window.
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.PREMIUM_FEATURE_CARD);
        Analytics.trackEvent(AnalyticsEvent.CARD_PREMIUM_FEATURE_CARD_DISPLAYED);
    }
}
