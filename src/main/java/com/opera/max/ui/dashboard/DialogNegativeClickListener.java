/*
 * Dialog button listener that forwards each click, with the DialogInterface and the button index
 * the framework passes, to the static VpnFragment.VpnDialogHelper.onNegativeClick for the captured
 * helper.
 */
package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

public final class DialogNegativeClickListener implements DialogInterface.OnClickListener {
    public final VpnFragment.VpnDialogHelper vpnDialogHelper;

    public DialogNegativeClickListener(VpnFragment.VpnDialogHelper vpnDialogHelper) {
        this.vpnDialogHelper = vpnDialogHelper;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        VpnFragment.VpnDialogHelper.onNegativeClick(this.vpnDialogHelper, dialogInterface, i);
    }
}
