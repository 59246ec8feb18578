/*
 * Click listener that forwards the clicked view and the held promo activity to
 * PremiumPromoActivity.onPromoSkip. It is the counterpart of PremiumPromoClickHandler's
 * onPromoClick.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.PremiumPromoActivity;

public final class PremiumPromoClickHandlerB implements View.OnClickListener {
    public final PremiumPromoActivity promoActivity;

    public PremiumPromoClickHandlerB(PremiumPromoActivity promoActivity) {
        this.promoActivity = promoActivity;
    }

    @Override
    public final void onClick(View view) {
        PremiumPromoActivity.onPromoSkip(promoActivity, view);
    }
}
