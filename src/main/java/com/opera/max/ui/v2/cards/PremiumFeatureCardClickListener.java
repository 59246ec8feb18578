/*
 * Click listener bound to one PremiumFeatureCard that forwards every click, with its view, to
 * PremiumFeatureCard.handleClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class PremiumFeatureCardClickListener implements View.OnClickListener {
    public final PremiumFeatureCard card;

    public PremiumFeatureCardClickListener(PremiumFeatureCard premiumFeatureCard) {
        this.card = premiumFeatureCard;
    }

    @Override
    public final void onClick(View view) {
        PremiumFeatureCard.handleClick(this.card, view);
    }
}
