/*
 * Opens the premium offer at most once per install setting. showIfEligible checks and sets the
 * premiumPromoShown flag. The screen's two buttons are wired through click handler objects to
 * onPromoClick and onPromoSkip, and both end the screen.
 */
package com.opera.max.ui.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.opera.max.global.R;
import com.opera.max.web.PlanManager;

import app.ui.listeners.BaseActivity;
import app.ui.listeners.PremiumPromoClickHandler;
import app.ui.listeners.PremiumPromoClickHandlerB;

/**
 * Offers the premium plan once to a user who doesn't have it.
 */
public class PremiumPromoActivity extends BaseActivity {

    /** Opens the offer unless it was shown before or the user has premium; true when opened. */
    public static boolean showIfEligible(Activity activity) {
        AppSettings settings = AppSettings.getInstance(activity);
        // Shown before, or premium already owned: nothing opens.
        if (settings.premiumPromoShown.getValue() || PlanManager.getInstance().hasPremium()) {
            return false;
        }
        // The flag is saved before starting, so the offer counts as shown even if the user leaves
        // at once.
        settings.premiumPromoShown.setValue(true);
        activity.startActivity(new Intent(activity, PremiumPromoActivity.class));
        return true;
    }

    public static void onPromoClick(PremiumPromoActivity activity, View view) {
        // Opens the plans screen with no request, then closes the offer.
        PremiumActivity.start(activity);
        activity.finish();
    }

    public static void onPromoSkip(PremiumPromoActivity activity, View view) {
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.premium_promo_activity);
        findViewById(R.id.promo_button).setOnClickListener(new PremiumPromoClickHandler(this));
        findViewById(R.id.promo_skip).setOnClickListener(new PremiumPromoClickHandlerB(this));
    }
}
