/*
 * Holds everything a purchase button needs, captured when the dialog is built. On click it passes
 * all of it, plus the clicked dialog and button index, to SeldeVoDialogs.applyPurchaseAndClose,
 * which does all the work. The listener adds no logic and no mutable state.
 */
package app.seldevo;

import android.content.Context;
import android.content.DialogInterface;

import com.opera.max.web.PlanManager;

public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final String message;
    public final VpnProducts.PaymentProduct dialogInfo;
    public final SeldeVoDialogs.StateProvider dialogState;
    public final PlanManager.PlanTier callback;
    public final SeldeVoDialogs.WatcherListener notifier;
    /**
     * Passed through unchanged, so whether the dialog closes after the click is decided only
     * inside applyPurchaseAndClose.
     */
    public final boolean dismissOnClick;

    public ActionClickListener(Context context, String message, VpnProducts.PaymentProduct dialogInfo, SeldeVoDialogs.StateProvider dialogState,
                               PlanManager.PlanTier callback, SeldeVoDialogs.WatcherListener notifier, boolean dismissOnClick) {
        this.context = context;
        this.message = message;
        this.dialogInfo = dialogInfo;
        this.dialogState = dialogState;
        this.callback = callback;
        this.notifier = notifier;
        this.dismissOnClick = dismissOnClick;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SeldeVoDialogs.applyPurchaseAndClose(context, message, dialogInfo, dialogState, callback, notifier, dismissOnClick, dialog, which);
    }
}
