/*
 * ToggleCheckListener that combines a fragment, a wrapped listener and a SettingRow; onToggle
 * returns the result of SettingsFragment.handleToggleChanged for those three and the toggled
 * button.
 */
package com.opera.max.ui.grace;

public final class SettingsCheckedChecker implements ToggleButton.ToggleCheckListener {
    public final ToggleButton.ToggleCheckListener toggleCheckListener;
    public final SettingsFragment.SettingRow settingRow;
    public final SettingsFragment fragment;

    public SettingsCheckedChecker(SettingsFragment settingsFragment, ToggleButton.ToggleCheckListener toggleCheckListener, SettingsFragment.SettingRow settingRow) {
        this.fragment = settingsFragment;
        this.toggleCheckListener = toggleCheckListener;
        this.settingRow = settingRow;
    }

    @Override // com.opera.max.ui.grace.ToggleButton.ToggleCheckListener
    public final boolean onToggle(ToggleButton toggleButton) {
        // The boolean goes back unchanged, so this checker's answer to the ToggleButton is exactly
        // what handleToggleChanged decides.
        return SettingsFragment.handleToggleChanged(this.fragment, this.toggleCheckListener, this.settingRow, toggleButton);
    }
}
