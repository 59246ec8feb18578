/*
 * Forwards a dialog dismissal to PremiumFragment.onDialogItemDismiss with the fragment, dialog
 * item and result handler it was built with, so the fragment can react however the dialog closes,
 * not only on button presses.
 */
package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

public final class PremiumDialogDismissListener implements DialogInterface.OnDismissListener {
    public final PremiumFragment fragment;
    public final DialogItem dialogItem;
    public final PremiumFlows.DialogResultHandler option;

    public PremiumDialogDismissListener(PremiumFragment fragment,  DialogItem dialogItem,  PremiumFlows.DialogResultHandler option) {
        this.fragment = fragment;
        this.dialogItem = dialogItem;
        this.option = option;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        PremiumFragment.onDialogItemDismiss(fragment, dialogItem, option, dialog);
    }
}
