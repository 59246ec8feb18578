/*
 * Row click callback that holds a Context and, for each clicked SettingRow, calls
 * SettingsFragment.openAboutScreen with that context and row.
 */
package com.opera.max.ui.grace;

import android.content.Context;

public final class SettingsIntentCallback implements SettingsFragment.RowClickListener {
    public final Context context;

    public SettingsIntentCallback(Context context) {
        this.context = context;
    }

    @Override // com.opera.max.ui.grace.SettingsFragment.RowClickListener
    public final void onClick(SettingsFragment.SettingRow settingRow) {
        SettingsFragment.openAboutScreen(this.context, settingRow);
    }
}
