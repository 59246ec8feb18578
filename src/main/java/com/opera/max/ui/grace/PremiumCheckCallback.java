package com.opera.max.ui.grace;

/**
 * Run by the unlock prompt when the user goes on to unlock: the controller shows the premium
 * upsell and turns the toggle on once the device is unlocked.
 */
public final class PremiumCheckCallback implements Runnable {
    public final PrivacySwitchCard.PrivacyToggleController owner;
    public final ToggleButton toggle;

    public PremiumCheckCallback(PrivacySwitchCard.PrivacyToggleController owner, ToggleButton toggle) {
        this.owner = owner;
        this.toggle = toggle;
    }

    @Override
    public final void run() {
        PrivacySwitchCard.PrivacyToggleController.forwardPremiumUpsell(owner, toggle);
    }
}
