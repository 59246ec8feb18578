/*
 * Passes the dismissal of a login dialog to PremiumFragment.onLoginDialogDismiss along with the
 * fragment, flag and login flow captured when the listener was created, the same three values the
 * click listener carries.
 */
package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

import com.opera.max.util.BoxedFlag;

public final class PremiumDismissListener2 implements DialogInterface.OnDismissListener {
    public final PremiumFragment fragment;
    public final BoxedFlag option;
    public final PremiumFlows.LoginFlow item;

    public PremiumDismissListener2(PremiumFragment fragment, BoxedFlag option, PremiumFlows.LoginFlow item) {
        this.fragment = fragment;
        this.option = option;
        this.item = item;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        PremiumFragment.onLoginDialogDismiss(fragment, option, item, dialog);
    }
}
