package com.opera.max.ui.grace;

/**
 * When run, passes the privacy state captured at construction to the controller.
 */
public final class ForwardWebRunnable implements Runnable {
    public final PrivacySwitchCard.PrivacyToggleController owner;
    public final boolean enabled;

    public ForwardWebRunnable(PrivacySwitchCard.PrivacyToggleController owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        PrivacySwitchCard.PrivacyToggleController.forwardWebEnabled(owner, enabled);
    }
}
