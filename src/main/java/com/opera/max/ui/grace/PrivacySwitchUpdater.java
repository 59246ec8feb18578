/*
 * Runnable that, when run, hands its stored ToggleButton to
 * PrivacySwitchCard.PrivacyToggleController.restoreChecked, so that call can be posted for later.
 */
package com.opera.max.ui.grace;

public final class PrivacySwitchUpdater implements Runnable {
    public final ToggleButton toggle;

    public PrivacySwitchUpdater(ToggleButton toggleButton) {
        this.toggle = toggleButton;
    }

    @Override
    public final void run() {
        PrivacySwitchCard.PrivacyToggleController.restoreChecked(this.toggle);
    }
}
