/*
 * Routes a dialog button press to the static PremiumFragment.onDialogItemClick with the fragment,
 * dialog item and result handler fixed at construction, plus the clicked dialog and which-button
 * value, so the fragment does all the handling.
 */
package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

public final class PremiumDialogClickListener2 implements DialogInterface.OnClickListener {
    public final PremiumFragment fragment;
    public final DialogItem dialogItem;
    public final PremiumFlows.DialogResultHandler option;

    public PremiumDialogClickListener2(PremiumFragment fragment,  DialogItem dialogItem,  PremiumFlows.DialogResultHandler option) {
        this.fragment = fragment;
        this.dialogItem = dialogItem;
        this.option = option;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PremiumFragment.onDialogItemClick(fragment, dialogItem, option, dialog, which);
    }
}
