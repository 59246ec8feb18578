/*
 * RowClickListener holding a Context; clicking a setting row passes the context and the row to
 * SettingsFragment.launchIntroduction2.
 */
package com.opera.max.ui.grace;

import android.content.Context;

public final class SettingsPrefCallback implements SettingsFragment.RowClickListener {
    public final Context context;

    public SettingsPrefCallback(Context context) {
        this.context = context;
    }

    @Override // com.opera.max.ui.grace.SettingsFragment.RowClickListener
    public final void onClick(SettingsFragment.SettingRow settingRow) {
        SettingsFragment.launchIntroduction2(this.context, settingRow);
    }
}
