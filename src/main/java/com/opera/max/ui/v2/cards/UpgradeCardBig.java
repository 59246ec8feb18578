/*
 * Large, ribboned version of UpgradeCard, built on TextScalingCard. Its priority, category and
 * weight all come from UpgradeCard's own registry entries, so both cards are always eligible
 * together and rank equally. Exclusion in the result feed keeps just one of them. The click logs
 * its own event and opens the same upgrade flow.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.util.FeatureFlags;
import resources.DrawableIds;
import app.resources.ResourceIds;

import java.util.Arrays;
import java.util.List;

public class UpgradeCardBig extends TextScalingCard {

    @Keep
    public UpgradeCardBig(Context context) {
        super(context);
    }

    public static CardRegistry.CardItem cardPriority = new CardRegistry.CardRuleBase(UpgradeCardBig.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // Calls UpgradeCard's rule, so an eligibility change there applies here too.
            return UpgradeCard.cardPriority.getPriority(context, cardState, cardContext);
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return UpgradeCard.cardPriority.getCategory();
        }
    };

    public static CardFactory.CardProvider ranking = new CardFactory.BaseCardProvider(UpgradeCardBig.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            // Shares UpgradeCard's weight, 0.5 when eligible and 0.0 otherwise.
            return UpgradeCard.ranking.getWeight(context, reportParams);
        }

        @Override
        public List<CardFactory.CardId> getExcludedCards(ReportActivity.ReportParams reportParams) {
            // Excludes the small Upgrade card, mirroring UpgradeCard's exclusion of UpgradeBig.
            return Arrays.asList(CardFactory.CardId.Upgrade, CardFactory.CardId.PremiumFeature);
        }
    };

    void onUpgradeBigClicked(View view) {
        Analytics.trackEvent(AnalyticsEvent.CARD_UPGRADE_BIG_CLICKED);
        PremiumActivity.startUpgrade(getContext());
    }

    @Override
    protected void initViews() {
        super.initViews();
        showRibbon(ResourceIds.strBestValue);
        iconView.setImageResource(DrawableIds.upgradeBigIcon);
        titleView.setText(ResourceIds.strPremium);
        messageView.setText(FeatureFlags.getInstance().isUdsEnabled() ? ResourceIds.strUdsUpgradeCardMessage : ResourceIds.strUpgradeCardMessage);

        applyPrimaryButtonStyle();
        setPrimaryButtonText(ResourceIds.strUpgrade, this::onUpgradeBigClicked);

        // Recorded under a separate tracked card, so the two variants are counted apart.
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.UPGRADE_BIG_CARD);
        Analytics.trackEvent(AnalyticsEvent.CARD_UPGRADE_BIG_DISPLAYED);
    }
}
