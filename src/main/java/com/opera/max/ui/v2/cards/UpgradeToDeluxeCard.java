/*
 * Offers freemium users an upgrade to the deluxe plan, as long as no boost is running and UDS is
 * disabled. In both registries it has priority 500 in the Premium category, with weight 0.5 when
 * eligible. In the feed it excludes the active-plan cards and its own big variant. The ribbon and
 * plan name come from PremiumActivity, and the button opens the deluxe screen.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.util.FeatureFlags;
import com.opera.max.web.BoostManager;
import com.opera.max.web.PlanManager;
import app.resources.ColorRes;
import resources.DrawableIds;
import app.resources.ResourceIds;

import java.util.Arrays;
import java.util.List;

public class UpgradeToDeluxeCard extends BaseCard {

    @Keep
    public UpgradeToDeluxeCard(Context context) {
        super(context);
    }

    public static CardRegistry.CardItem cardPriority = new CardRegistry.CardRuleBase(UpgradeToDeluxeCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // 500 places it below the 1000 used by the upgrade cards; it returns -1 when not
            // eligible.
            return isEligible() ? 500 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Premium;
        }
    };

    public static CardFactory.CardProvider ranking = new CardFactory.BaseCardProvider(UpgradeToDeluxeCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            return isEligible() ? 0.5f : 0.0f;
        }

        @Override
        public List<CardFactory.CardId> getExcludedCards(ReportActivity.ReportParams reportParams) {
            // Keeps the active-plan cards and the big deluxe variant out of the feed when this
            // card is ranked.
            return Arrays.asList(CardFactory.CardId.ActivePlan, CardFactory.CardId.ActivePlanBig, CardFactory.CardId.UpgradeToDeluxeBig);
        }
    };

    /**
     * Returns false when the UDS flag is on, so UDS users never see this offer.
     */
    private static boolean isEligible() {
        return !BoostManager.isBoostRunning()
                && !FeatureFlags.getInstance().isUdsEnabled()
                && PlanManager.getInstance().isFreemium();
    }

    void onDeluxeClicked(View view) {
        PremiumActivity.launchDeluxe(getContext());
    }

    @Override
    protected void initViews() {
        super.initViews();

        showRibbon(PremiumActivity.ribbonText);
        setIconTint(ColorRes.colorAccent);
        iconView.setImageResource(DrawableIds.deluxeIcon);
        titleView.setText(ResourceIds.strSaveUpTo);
        // The plan name string is resolved first and then passed as the format argument of the
        // message.
        messageView.setText(getContext().getString(ResourceIds.strIpCardMessageWindows, getContext().getString(PremiumActivity.planNameRes)));

        applyPrimaryButtonStyle();
        setPrimaryButtonText(ResourceIds.strUpgrade, this::onDeluxeClicked);
    }
}
