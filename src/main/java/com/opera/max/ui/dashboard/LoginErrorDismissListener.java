/*
 * Forwards a button click to SaLoginHandler.onLoginErrorDismiss, which takes no action, so the OK
 * button on its login error alert only closes the alert.
 */
package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

public final class LoginErrorDismissListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DialogActions.SaLoginHandler.onLoginErrorDismiss(dialog, which);
    }
}
