/*
 * Dialog button listener that passes the captured helper, the DialogInterface and the button index
 * to the static VpnFragment.VpnDialogHelper.onPositiveClick; DialogNegativeClickListener is its
 * onNegativeClick counterpart.
 */
package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

public final class DialogPositiveClickListener implements DialogInterface.OnClickListener {
    public final VpnFragment.VpnDialogHelper vpnDialogHelper;

    public DialogPositiveClickListener(VpnFragment.VpnDialogHelper vpnDialogHelper) {
        this.vpnDialogHelper = vpnDialogHelper;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        VpnFragment.VpnDialogHelper.onPositiveClick(this.vpnDialogHelper, dialogInterface, i);
    }
}
