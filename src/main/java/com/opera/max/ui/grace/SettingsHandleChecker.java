/*
 * ToggleCheckListener that pairs a SettingsFragment with a Context and returns whatever
 * SettingsFragment.handleBackgroundToggle yields for them and the toggled ToggleButton.
 */
package com.opera.max.ui.grace;

import android.content.Context;

public final class SettingsHandleChecker implements ToggleButton.ToggleCheckListener {
    public final Context context;
    public final SettingsFragment fragment;

    public SettingsHandleChecker(SettingsFragment settingsFragment, Context context) {
        this.fragment = settingsFragment;
        this.context = context;
    }

    @Override // com.opera.max.ui.grace.ToggleButton.ToggleCheckListener
    public final boolean onToggle(ToggleButton toggleButton) {
        // The result is passed back to the ToggleButton unchanged.
        return SettingsFragment.handleBackgroundToggle(this.fragment, this.context, toggleButton);
    }
}
