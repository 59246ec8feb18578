/*
 * Shows a fixed premium plus notice whose OK button runs a callback that the owner supplies.
 * canShowPlans() lets callers show the card only while VpnManager has no plans from the server.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.View;

import androidx.annotation.Keep;

import com.opera.max.web.PlanManager;
import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.seldevo.PurchaseDialogs;
import app.seldevo.VpnManager;

public class UpdateVpnPlansCard extends BaseCard {
    /**
     * While this is null, pressing OK does nothing.
     */
    private Runnable buttonClickCallback;

    /**
     * False once the plans come from the server.
     */
    public static boolean canShowPlans() {
        return !VpnManager.getInstance().hasServerPlans();
    }

    /**
     * Package-private so that it can be used as the button's click handler through a method
     * reference.
     */
    void runButtonClick(View view) {
        if (buttonClickCallback != null) {
            buttonClickCallback.run();
        }
    }

    @Keep
    public UpdateVpnPlansCard(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {
        super.initViews();
        setIconTint(ColorRes.colorIconTint);
        iconView.setImageResource(PurchaseDialogs.planLabelRes(PlanManager.PlanTier.PremiumPlus));
        titleView.setText(ResourceIds.strChoosePlanWeOnlyOfferPremiumPlus);
        messageView.setText(ResourceIds.strAccountRegisteredForPremiumPlusInfo);
        applyPrimaryButtonStyle();
        setPrimaryButtonText(ResourceIds.strOk, this::runButtonClick);
    }

    public void setButtonClicker(Runnable clicker) {
        buttonClickCallback = clicker;
    }
}
