/*
 * Click listener that forwards the clicked view and the held promo activity to
 * PremiumPromoActivity.onPromoClick. PremiumPromoClickHandlerB routes to onPromoSkip instead.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.PremiumPromoActivity;

public final class PremiumPromoClickHandler implements View.OnClickListener {
    public final PremiumPromoActivity promoActivity;

    public PremiumPromoClickHandler(PremiumPromoActivity promoActivity) {
        this.promoActivity = promoActivity;
    }

    @Override
    public final void onClick(View view) {
        PremiumPromoActivity.onPromoClick(promoActivity, view);
    }
}
