/*
 * Dialog button listener that passes the dialog and button code to
 * VpnProhibitedActivity.VpnProhibitedHandler.onOkClick; it keeps no state of its own.
 */
package app.dialogs;

import android.content.DialogInterface;

import com.opera.max.ui.v2.dialogs.VpnProhibitedActivity;

public final class VpnProhibitedClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        VpnProhibitedActivity.VpnProhibitedHandler.onOkClick(dialog, which);
    }
}
