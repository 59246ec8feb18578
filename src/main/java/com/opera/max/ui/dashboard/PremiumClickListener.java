/*
 * Adapts a dialog button click into a call to PremiumFragment.onLoginDialogClick, passing along
 * the fragment, flag and login flow captured at construction together with the dialog and the
 * index of the pressed button.
 */
package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

import com.opera.max.util.BoxedFlag;

public final class PremiumClickListener implements DialogInterface.OnClickListener {
    public final PremiumFragment fragment;
    public final BoxedFlag option;
    public final PremiumFlows.LoginFlow item;

    public PremiumClickListener(PremiumFragment fragment, BoxedFlag option, PremiumFlows.LoginFlow item) {
        this.fragment = fragment;
        this.option = option;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PremiumFragment.onLoginDialogClick(fragment, option, item, dialog, which);
    }
}
