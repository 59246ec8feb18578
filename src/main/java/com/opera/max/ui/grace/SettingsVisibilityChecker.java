/*
 * Stateless ToggleCheckListener whose onToggle answer is whatever
 * SettingsFragment.handleSavingsToggle returns for the button.
 */
package com.opera.max.ui.grace;

public final class SettingsVisibilityChecker implements ToggleButton.ToggleCheckListener {
    @Override // com.opera.max.ui.grace.ToggleButton.ToggleCheckListener
    public final boolean onToggle(ToggleButton toggleButton) {
        return SettingsFragment.handleSavingsToggle(toggleButton);
    }
}
