/*
 * Relays a dialog button press to AdblockWarningDialog.onAdblockClick, which dismisses the dialog
 * whichever button was pressed.
 */
package app.dialogs;

import android.content.DialogInterface;

public final class AdblockClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AdblockWarningDialog.onAdblockClick(dialog, which);
    }
}
