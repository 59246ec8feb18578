package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.ads.AdManager;
import com.opera.max.global.R;
import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.dashboard.ReportActivity;
import com.opera.max.web.PlanManager;

/**
 * Shown under an ad card: the free plan is paid for by ads, and a premium plan takes them away.
 * The button opens the upgrade screen.
 */
public class WhyAdsCard extends BaseCard {
    public static CardFactory.CardProvider whyAdsProvider = new CardFactory.BaseCardProvider(WhyAdsCard.class) {
        @Override
        public float getWeight(Context context, ReportActivity.ReportParams params) {
            return PlanManager.getInstance().canShowAd(AdManager.AdSource.BoostResult) ? 0.25f : 0;
        }
    };

    @Keep
    public WhyAdsCard(Context context) {
        super(context);
    }

    public static void showWhyAds(WhyAdsCard card) {
        PremiumActivity.startUpgrade(card.getContext());
    }

    @Override
    protected void initViews() {
        super.initViews();
        iconView.setImageResource(R.drawable.v2_card_icon_premium);
        titleView.setText(R.string.v2_why_ads_title);
        messageView.setText(R.string.v2_why_ads_message);
        // Posted, so the button's press shows before the screen changes.
        setPrimaryButtonText(R.string.v2_remove_ads, v -> post(new WhyAdsRunnable(this)));
    }
}
