/*
 * Dismiss listener for the first dialog of VpnFragment.VpnDialogHelper: each dismissal goes to the
 * static onFirstDismiss with the helper, the captured AlertDialog and the dismissed
 * DialogInterface; AlertDismissListener routes to onSecondDismiss instead.
 */
package com.opera.max.ui.dashboard;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogDismissListener3 implements DialogInterface.OnDismissListener {
    public final AlertDialog dialog;
    public final VpnFragment.VpnDialogHelper vpnDialogHelper;

    public DialogDismissListener3(VpnFragment.VpnDialogHelper vpnDialogHelper, AlertDialog firstDialog) {
        this.vpnDialogHelper = vpnDialogHelper;
        this.dialog = firstDialog;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface firstDialog) {
        VpnFragment.VpnDialogHelper.onFirstDismiss(this.vpnDialogHelper, this.dialog, firstDialog);
    }
}
