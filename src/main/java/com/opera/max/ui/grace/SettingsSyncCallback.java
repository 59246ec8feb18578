/*
 * PlanManager listener for a SettingsFragment; every onPlanChanged notification calls
 * SettingsFragment.handlePlanRefresh on the fragment captured at construction.
 */
package com.opera.max.ui.grace;

import com.opera.max.web.PlanManager;

public final class SettingsSyncCallback implements PlanManager.PlanListener {
    public final SettingsFragment fragment;

    public SettingsSyncCallback(SettingsFragment settingsFragment) {
        this.fragment = settingsFragment;
    }

    @Override // com.opera.max.web.PlanManager.PlanListener
    public final void onPlanChanged() {
        SettingsFragment.handlePlanRefresh(this.fragment);
    }
}
