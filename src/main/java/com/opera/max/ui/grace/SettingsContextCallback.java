/*
 * RowClickListener holding a Context; a row click passes that context and the clicked SettingRow
 * to SettingsFragment.handleChargeScreenClick, with no fragment instance involved.
 */
package com.opera.max.ui.grace;

import android.content.Context;

public final class SettingsContextCallback implements SettingsFragment.RowClickListener {
    public final Context context;

    public SettingsContextCallback(Context context) {
        this.context = context;
    }

    @Override // com.opera.max.ui.grace.SettingsFragment.RowClickListener
    public final void onClick(SettingsFragment.SettingRow settingRow) {
        SettingsFragment.handleChargeScreenClick(this.context, settingRow);
    }
}
