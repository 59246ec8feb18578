/*
 * RowClickListener that stores a string and, on each row click, passes it with the row to
 * SettingsFragment.handleToast.
 */
package com.opera.max.ui.grace;

public final class SettingsStringCallback implements SettingsFragment.RowClickListener {
    public final String text;

    public SettingsStringCallback(String str) {
        this.text = str;
    }

    @Override // com.opera.max.ui.grace.SettingsFragment.RowClickListener
    public final void onClick(SettingsFragment.SettingRow settingRow) {
        SettingsFragment.handleToast(this.text, settingRow);
    }
}
