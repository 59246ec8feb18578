/*
 * Forwards a dialog button click to the static PremiumFragment.handleDialogClick, along with the
 * fragment, item and login-flow callback captured when the listener was built.
 */
package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

public final class PremiumDialogClickListener implements DialogInterface.OnClickListener {
    public final PremiumFragment fragment;

    public final PremiumItem item;

    public final DialogActions.LoginFlow callback;

    public PremiumDialogClickListener(PremiumFragment fragment, PremiumItem item, DialogActions.LoginFlow callback) {
        this.fragment = fragment;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The button index i goes through unchanged, so the handler alone decides which button was
        // pressed.
        PremiumFragment.handleDialogClick(fragment,item, callback,dialogInterface,i);
    }
}
