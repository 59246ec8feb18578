/*
 * Stateless ToggleCheckListener that returns SettingsFragment.handleAlertToggle's result for the
 * toggled button.
 */
package com.opera.max.ui.grace;

public final class SettingsToggleChecker implements ToggleButton.ToggleCheckListener {
    @Override // com.opera.max.ui.grace.ToggleButton.ToggleCheckListener
    public final boolean onToggle(ToggleButton toggleButton) {
        return SettingsFragment.handleAlertToggle(toggleButton);
    }
}
