package com.opera.max.ui.v2.cards;

import android.content.Context;

import app.ui.StringUtils;

import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.util.StringKeys;
import com.opera.max.web.NotificationHelper;

public abstract class StatusCardBase extends BaseCard implements CardHost {

    public static CardRegistry.CardItem cardType = new CardRegistry.CardRuleBase(StatusCardBase.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            return shouldShowCard(context) ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Other;
        }
    };
    public static CardFactory.CardProvider priority = new CardFactory.BaseCardProvider(StatusCardBase.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams reportParams) {
            return StatusCardBase.shouldShowCard(context) ? 0.25F : 0.0F;
        }
    };

    /**
     * Shown only while notification refresh is off and the card string parses to a non-null value.
     * Both the registry priority and the provider weight depend on this check.
     */
    private static boolean shouldShowCard(Context context) {
        return !NotificationHelper.getInstance().refreshEnabled() &&
               StringUtils.trimToNull(context.getString(StringKeys.Section.Card.getStringId())) != null;
    }

    protected StatusCardBase() {
        super(null);
    }
}
