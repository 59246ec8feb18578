/*
 * Wraps another ToggleCheckListener; onToggle returns whatever
 * ChargeScreenSettingsActivity.handleToggleListener decides for the wrapped listener and the
 * toggled button, and the wrapper adds no logic of its own.
 */
package com.opera.max.ui.grace;

public final class ChargeScreenToggleChecker implements ToggleButton.ToggleCheckListener {
    public final ToggleButton.ToggleCheckListener toggleCheckListener;

    public ChargeScreenToggleChecker(ToggleButton.ToggleCheckListener toggleCheckListener) {
        this.toggleCheckListener = toggleCheckListener;
    }

    @Override // com.opera.max.ui.grace.ToggleButton.ToggleCheckListener
    public final boolean onToggle(ToggleButton toggleButton) {
        return ChargeScreenSettingsActivity.handleToggleListener(this.toggleCheckListener, toggleButton);
    }
}
