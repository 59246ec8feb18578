/*
 * Asks the user to share the app once savings are available. The home rule and the report provider
 * both gate it on savings: priority 0 when available, weight 0.25 when the savings scan is on. Its
 * button hands off to IntentUtils.shareApp. It has no lifecycle hooks, since it does not implement
 * CardHost.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.util.IntentUtils;

/**
 * Asks the user to share the app, once it is saving data.
 */
public class ShareCard extends BaseCard {
    public static CardRegistry.CardItem factory = new CardRegistry.CardRuleBase(ShareCard.class) {
        @Override
        public int getPriority(Context context, CardRegistry.CardState state, CardRegistry.CardContext cardContext) {
            return state.savingsAvailable ? 0 : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Other;
        }
    };

    public static CardFactory.CardProvider shareProvider = new CardFactory.BaseCardProvider(ShareCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            return params.isSavingsScanOn() ? 0.25f : 0;
        }
    };

    @Keep
    public ShareCard(Context context) {
        super(context);
    }

    /**
     * The card argument is unused; the share starts from the clicked view's context.
     */
    public static void handleShareClick(ShareCard card, View view) {
        IntentUtils.shareApp(view.getContext());
    }

    @Override
    protected void initViews() {
        super.initViews();
        iconView.setImageResource(R.drawable.v2_card_icon_share);
        titleView.setText(R.string.v2_share_card_title);
        messageView.setText(R.string.v2_share_card_message);
        setPrimaryButtonText(R.string.v2_share, new ShareCardClickListener(this));
    }
}
