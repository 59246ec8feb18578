package com.opera.max.ui.v2.custom;

import android.preference.Preference;
import android.widget.CompoundButton;

/**
 * Sends the user's toggles of a SwitchPreferenceCompat's switch through the preference's change
 * listener: a refused change turns the switch back, an accepted one is stored.
 */
final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    private final SwitchPreferenceCompat preference;

    CheckedChangeHandler(SwitchPreferenceCompat preference) {
        this.preference = preference;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        if (listener != null && !listener.onPreferenceChange(preference, isChecked)) {
            buttonView.setChecked(!isChecked);
        } else {
            preference.setChecked(isChecked);
        }
    }
}
