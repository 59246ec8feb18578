package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

/**
 * Passes every dialog click straight to DialogActions.AccountSignInDialog.onErrorClick, with the
 * dialog and button unchanged.
 */
public final class DialogClickForwarder implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DialogActions.AccountSignInDialog.onErrorClick(dialog, which);
    }
}
