/*
 * Toggle listener for the persistent-notification option row, delegating to
 * ChargeScreenSettingsActivity.onOptionToggle.
 */
package com.opera.max.ui.grace;

public final class ChargeScreenToggleFilter implements ToggleButton.ToggleCheckListener {
    @Override
    public final boolean onToggle(ToggleButton button) {
        return ChargeScreenSettingsActivity.onOptionToggle(button);
    }
}
