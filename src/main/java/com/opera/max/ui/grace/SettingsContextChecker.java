/*
 * ToggleCheckListener binding a fragment and a Context; onToggle returns
 * SettingsFragment.handleMasterToggle's answer for them and the toggled button, while
 * SettingsHandleChecker has the same shape but calls handleBackgroundToggle.
 */
package com.opera.max.ui.grace;

import android.content.Context;

public final class SettingsContextChecker implements ToggleButton.ToggleCheckListener {
    public final Context context;
    public final SettingsFragment fragment;

    public SettingsContextChecker(SettingsFragment settingsFragment, Context context) {
        this.fragment = settingsFragment;
        this.context = context;
    }

    @Override // com.opera.max.ui.grace.ToggleButton.ToggleCheckListener
    public final boolean onToggle(ToggleButton toggleButton) {
        return SettingsFragment.handleMasterToggle(this.fragment, this.context, toggleButton);
    }
}
