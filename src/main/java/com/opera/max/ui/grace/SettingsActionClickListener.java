/*
 * Adapts a View click into a settings-row click: it holds a RowClickListener and its SettingRow,
 * and each click passes both, with the clicked view, to SettingsFragment.handleRowClick.
 */
package com.opera.max.ui.grace;

import android.view.View;

public final class SettingsActionClickListener implements View.OnClickListener {
    public final SettingsFragment.RowClickListener rowClickListener;
    public final SettingsFragment.SettingRow settingRow;

    public SettingsActionClickListener(SettingsFragment.RowClickListener rowClickListener, SettingsFragment.SettingRow settingRow) {
        this.rowClickListener = rowClickListener;
        this.settingRow = settingRow;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SettingsFragment.handleRowClick(this.rowClickListener, this.settingRow, view);
    }
}
