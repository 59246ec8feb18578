/*
 * Forwards each dismissal to the static VpnFragment.VpnDialogHelper.onSecondDismiss, passing the
 * helper and the AlertDialog captured at construction along with the DialogInterface the framework
 * reports as dismissed.
 */
package com.opera.max.ui.dashboard;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class AlertDismissListener implements DialogInterface.OnDismissListener {
    public final AlertDialog dialog;
    public final VpnFragment.VpnDialogHelper vpnDialogHelper;

    public AlertDismissListener(VpnFragment.VpnDialogHelper vpnDialogHelper, AlertDialog dialog) {
        this.vpnDialogHelper = vpnDialogHelper;
        this.dialog = dialog;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        // Both the stored dialog and the callback argument are passed, so onSecondDismiss sees the
        // registered instance as well as the reported one.
        VpnFragment.VpnDialogHelper.onSecondDismiss(this.vpnDialogHelper, this.dialog, dialogInterface);
    }
}
