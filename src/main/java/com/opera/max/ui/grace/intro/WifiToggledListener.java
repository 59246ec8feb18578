/*
 * Checked-change listener that passes the toggled button and its new state, with the stored
 * IntroductionActivity.Callbacks owner, to the static onWifiToggled.
 */
package com.opera.max.ui.grace.intro;

import android.widget.CompoundButton;

public final class WifiToggledListener implements CompoundButton.OnCheckedChangeListener {
    public final IntroductionActivity.Callbacks owner;
    public WifiToggledListener(IntroductionActivity.Callbacks owner) { this.owner = owner; }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        IntroductionActivity.Callbacks.onWifiToggled(owner, buttonView, isChecked);
    }
}
