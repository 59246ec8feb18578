/*
 * Dialog button listener bound to one UnlockAppMgmtDialog. It passes the owner, dialog and button
 * code to onPositiveUnlock, which dismisses and reports acceptance.
 */
package app.dialogs;

import android.content.DialogInterface;

public final class UnlockPositiveListener implements DialogInterface.OnClickListener {
    public final UnlockAppMgmtDialog owner;

    public UnlockPositiveListener(UnlockAppMgmtDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        UnlockAppMgmtDialog.onPositiveUnlock(owner, dialog, button);
    }
}
