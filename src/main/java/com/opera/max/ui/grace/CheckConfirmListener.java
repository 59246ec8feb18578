package com.opera.max.ui.grace;

import android.content.DialogInterface;

/**
 * Forwards a dialog button press to the controller's check confirmation handler, together with
 * the controller and toggle captured at construction.
 */
public final class CheckConfirmListener implements DialogInterface.OnClickListener {

    public final PrivacySwitchCard.PrivacyToggleController owner;
    public final ToggleButton toggleButton;

    public CheckConfirmListener(PrivacySwitchCard.PrivacyToggleController owner, ToggleButton toggleButton) {
        this.owner = owner;
        this.toggleButton = toggleButton;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PrivacySwitchCard.PrivacyToggleController.onCheckConfirmed(owner, toggleButton, dialog, which);
    }
}
