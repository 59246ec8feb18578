/*
 * Offers basic-plan users an upgrade to premium on the home screen and in the result feed. Both
 * registries use one eligibility test, which gives way to the unregistered-purchase,
 * other-account, sign-in and account-hold cards, and to a running boost. The button logs a click
 * and opens the upgrade flow. Every initViews() records the card as shown.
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
import com.opera.max.web.BoostManager;
import com.opera.max.web.PlanManager;
import app.resources.ColorRes;
import resources.DrawableIds;
import app.resources.ResourceIds;

import java.util.Arrays;
import java.util.List;

public class UpgradeCard extends BaseCard {

    @Keep
    public UpgradeCard(Context context) {
        super(context);
    }

    public static CardRegistry.CardItem cardPriority = new CardRegistry.CardRuleBase(UpgradeCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // Priority 1000 in the PremiumAlwaysVisible category when eligible, and -1 otherwise.
            return isEligible() ? 1000 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.PremiumAlwaysVisible;
        }
    };

    public static CardFactory.CardProvider ranking = new CardFactory.BaseCardProvider(UpgradeCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            return isEligible() ? 0.5f : 0.0f;
        }

        @Override
        public List<CardFactory.CardId> getExcludedCards(ReportActivity.ReportParams reportParams) {
            // Keeps the big variant and the premium feature card out of the feed when this card is
            // ranked.
            return Arrays.asList(CardFactory.CardId.UpgradeBig, CardFactory.CardId.PremiumFeature);
        }
    };

    /**
     * The card stays hidden whenever a card about account or purchase state applies, so the user
     * is not asked to buy while a purchase problem is unresolved.
     */
    private static boolean isEligible() {
        return !BoostManager.isBoostRunning()
                && PlanManager.getInstance().isBasic()
                && !UnregisteredVpnPurchaseCard.isVisibleNow()
                && !PurchaseFromAnotherAccountCard.isAvailable()
                && !SignInSamsungCard.shouldShow()
                && !AccountHoldCard.isAccountOnHold();
    }

    void onUpgradeClicked(View view) {
        Analytics.trackEvent(AnalyticsEvent.CARD_UPGRADE_CLICKED);
        PremiumActivity.startUpgrade(getContext());
    }

    @Override
    protected void initViews() {
        super.initViews();
        setIconTint(ColorRes.colorAccent);
        iconView.setImageResource(DrawableIds.upgradeIcon);
        titleView.setText(ResourceIds.strPremium);
        // The message text depends on the UDS feature flag.
        messageView.setText(FeatureFlags.getInstance().isUdsEnabled() ? ResourceIds.strUdsUpgradeCardMessage : ResourceIds.strUpgradeCardMessage);

        applyPrimaryButtonStyle();
        setPrimaryButtonText(ResourceIds.strUpgrade, this::onUpgradeClicked);

        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.UPGRADE_CARD);
        Analytics.trackEvent(AnalyticsEvent.CARD_UPGRADE_DISPLAYED);
    }
}
