package com.opera.max.ui.v2.cards;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.Keep;

import com.opera.max.global.R;

import app.seldevo.PaymentsManager;
import app.seldevo.PurchaseDialogs;
import app.ui.ActivityUtils;

/**
 * Card of the plans screen while the Google Play billing connection has failed: the payments
 * manager stays active after a failed setup until a setup succeeds. Its button, like the positive
 * button of the dialog that a purchase gets meanwhile, connects again.
 */
public class GPBillingConnectionFailedCard extends BaseCard {

    @Keep
    public GPBillingConnectionFailedCard(Context context) {
        super(context);
        iconView.setImageResource(PurchaseDialogs.alertThemeRes);
        titleView.setText(R.string.vpn_google_play_purchase_unavailable_title);
        messageView.setText(R.string.vpn_google_play_purchase_unavailable_message);
        setPrimaryButtonText(R.string.retry, v -> retry());
    }

    public static boolean isFailed() {
        return PaymentsManager.getInstance().isActive();
    }

    /**
     * Tells that the plan can't be bought while billing is down, and offers to connect again.
     */
    public static void showDialog(Context context, PaymentsManager.PlanType planType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
        builder.setIcon(PurchaseDialogs.planLabelRes(planType.getPremiumPlan()));
        builder.setTitle(R.string.vpn_google_play_purchase_unavailable_title);
        builder.setMessage(R.string.vpn_google_play_purchase_unavailable_message);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.retry, new GpBillingFailedClickListener(context));
        builder.show();
    }

    public static void handleDialogClick(Context context, DialogInterface dialog, int which) {
        retry();
    }

    private static void retry() {
        PaymentsManager.getInstance().refreshIfActive();
    }
}
