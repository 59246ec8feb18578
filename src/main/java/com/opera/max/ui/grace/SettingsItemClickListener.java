/*
 * View click listener tied to one SettingRow; each click forwards that row and the clicked view to
 * SettingsFragment.handleRowToggle.
 */
package com.opera.max.ui.grace;

import android.view.View;

public final class SettingsItemClickListener implements View.OnClickListener {
    public final SettingsFragment.SettingRow settingRow;

    public SettingsItemClickListener(SettingsFragment.SettingRow settingRow) {
        this.settingRow = settingRow;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SettingsFragment.handleRowToggle(this.settingRow, view);
    }
}
