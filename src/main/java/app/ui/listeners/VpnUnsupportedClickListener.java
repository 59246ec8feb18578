/*
 * Stateless dialog button listener that forwards the dialog and button index to
 * VpnNotSupportedDialogFragment.onPositiveClick on each click.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.opera.max.ui.dashboard.VpnNotSupportedActivity;

public final class VpnUnsupportedClickListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        VpnNotSupportedActivity.VpnNotSupportedDialogFragment.onPositiveClick(dialogInterface, i);
    }
}
