/*
 * RowClickListener bound to a SettingsFragment instance; each row click calls
 * SettingsFragment.handleMobileSettings with that fragment and the clicked row.
 */
package com.opera.max.ui.grace;

public final class SettingsRecordCallback implements SettingsFragment.RowClickListener {
    public final SettingsFragment fragment;

    public SettingsRecordCallback(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override // com.opera.max.ui.grace.SettingsFragment.RowClickListener
    public final void onClick(SettingsFragment.SettingRow settingRow) {
        SettingsFragment.handleMobileSettings(this.fragment, settingRow);
    }
}
