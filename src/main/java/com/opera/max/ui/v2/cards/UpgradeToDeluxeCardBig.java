/*
 * Large version of UpgradeToDeluxeCard with a ribbon and a scaling title. Priority, category and
 * weight are all taken from UpgradeToDeluxeCard, so both cards share its freemium, no-boost,
 * no-UDS eligibility. Exclusion lets only one of them into the feed. Clicking opens the deluxe
 * screen.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import resources.DrawableIds;
import app.resources.ResourceIds;

import java.util.Arrays;
import java.util.List;

public class UpgradeToDeluxeCardBig extends TextScalingCard {

    @Keep
    public UpgradeToDeluxeCardBig(Context context) {
        super(context);
    }

    public static CardRegistry.CardItem cardPriority = new CardRegistry.CardRuleBase(UpgradeToDeluxeCardBig.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            // Delegating keeps the two variants equally ranked, with priority 500 or -1.
            return UpgradeToDeluxeCard.cardPriority.getPriority(context, cardState, cardContext);
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return UpgradeToDeluxeCard.cardPriority.getCategory();
        }
    };

    public static CardFactory.CardProvider ranking = new CardFactory.BaseCardProvider(UpgradeToDeluxeCardBig.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            return UpgradeToDeluxeCard.ranking.getWeight(context, reportParams);
        }

        @Override
        public List<CardFactory.CardId> getExcludedCards(ReportActivity.ReportParams reportParams) {
            // Excludes the small deluxe card in place of itself, mirroring the small card's list.
            return Arrays.asList(CardFactory.CardId.ActivePlan, CardFactory.CardId.ActivePlanBig, CardFactory.CardId.UpgradeToDeluxe);
        }
    };

    void onDeluxeBigClicked(View view) {
        PremiumActivity.launchDeluxe(getContext());
    }

    @Override
    protected void initViews() {
        super.initViews();

        showRibbon(PremiumActivity.ribbonText);
        // Unlike the small card, it sets no icon tint, so the drawable keeps its own colors.
        iconView.setImageResource(DrawableIds.deluxeBigIcon);
        titleView.setText(ResourceIds.strSaveUpTo);
        messageView.setText(getContext().getString(ResourceIds.strIpCardMessageWindows, getContext().getString(PremiumActivity.planNameRes)));

        applyPrimaryButtonStyle();
        setPrimaryButtonText(ResourceIds.strUpgrade, this::onDeluxeBigClicked);
    }
}
