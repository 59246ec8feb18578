/*
 * Forwards a dialog dismissal to the static PremiumFragment.handleDialogDismiss, passing along the
 * fragment, item and login-flow callback captured at construction.
 */
package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

public final class PremiumDismissListener implements DialogInterface.OnDismissListener {
    public final PremiumFragment fragment;
    public final PremiumItem item;
    public final DialogActions.LoginFlow callback;

    public PremiumDismissListener(PremiumFragment fragment, PremiumItem item, DialogActions.LoginFlow callback) {
        this.fragment = fragment;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // The dialog itself is handed on, so the handler can tell which dialog closed.
        PremiumFragment.handleDialogDismiss(fragment, item, callback, dialogInterface);
    }
}
