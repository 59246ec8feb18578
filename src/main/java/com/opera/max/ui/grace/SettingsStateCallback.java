/*
 * RowClickListener holding a SettingsFragment; every row click forwards that fragment and the
 * clicked SettingRow to SettingsFragment.handleWifiSettings.
 */
package com.opera.max.ui.grace;

public final class SettingsStateCallback implements SettingsFragment.RowClickListener {
    public final SettingsFragment fragment;

    public SettingsStateCallback(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override // com.opera.max.ui.grace.SettingsFragment.RowClickListener
    public final void onClick(SettingsFragment.SettingRow settingRow) {
        SettingsFragment.handleWifiSettings(this.fragment, settingRow);
    }
}
