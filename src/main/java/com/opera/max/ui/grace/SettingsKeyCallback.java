/*
 * RowClickListener carrying a string key fixed at construction; each row click calls
 * SettingsFragment.handleNotice with that key and the row.
 */
package com.opera.max.ui.grace;

public final class SettingsKeyCallback implements SettingsFragment.RowClickListener {
    public final String key;

    public SettingsKeyCallback(String str) {
        this.key = str;
    }

    @Override // com.opera.max.ui.grace.SettingsFragment.RowClickListener
    public final void onClick(SettingsFragment.SettingRow settingRow) {
        SettingsFragment.handleNotice(this.key, settingRow);
    }
}
