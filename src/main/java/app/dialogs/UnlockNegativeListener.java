/*
 * Dialog button listener bound to one UnlockAppMgmtDialog. It passes the owner, dialog and button
 * code to onNegativeUnlock, which dismisses and reports a decline.
 */
package app.dialogs;

import android.content.DialogInterface;

public final class UnlockNegativeListener implements DialogInterface.OnClickListener {
    public final UnlockAppMgmtDialog owner;

    public UnlockNegativeListener(UnlockAppMgmtDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        UnlockAppMgmtDialog.onNegativeUnlock(owner, dialog, button);
    }
}
