/*
 * Passes a dialog button click to the static
 * PrivacySwitchCard.PrivacyToggleController.onUncheckConfirmed, together with the controller and
 * toggle button captured when the listener was built.
 */
package com.opera.max.ui.grace;

import android.content.DialogInterface;

public final class ToggleDialogClickListener implements DialogInterface.OnClickListener {

    public final PrivacySwitchCard.PrivacyToggleController owner;
    public final ToggleButton toggleButton;

    public ToggleDialogClickListener(PrivacySwitchCard.PrivacyToggleController owner, ToggleButton toggleButton) {
        this.owner = owner;
        this.toggleButton = toggleButton;
    }

    /**
     * Forwards both the dialog and the button index unchanged, so the callee decides what each
     * button does.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PrivacySwitchCard.PrivacyToggleController.onUncheckConfirmed(owner, toggleButton, dialog, which);
    }
}
