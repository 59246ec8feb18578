/*
 * Runnable carrying a switch state fixed at construction. When run, it passes that state and the
 * captured updater to SwitchStateUpdater.applyState, so each run applies the value captured when
 * it was created.
 */
package com.opera.max.ui.grace;

public final class PrivacyMobileSwitchRunnable implements Runnable {
    public final boolean enabled;
    public final PrivacyMobileSwitchCard.SwitchStateUpdater switchCard;

    public PrivacyMobileSwitchRunnable(PrivacyMobileSwitchCard.SwitchStateUpdater _switchCard, boolean _enabled) {
        switchCard = _switchCard;
        enabled = _enabled;
    }

    @Override
    public final void run() {
        PrivacyMobileSwitchCard.SwitchStateUpdater.applyState(switchCard, enabled);
    }
}
