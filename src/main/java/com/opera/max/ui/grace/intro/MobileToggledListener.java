/*
 * Checked-change listener that passes the toggled button and its new state, with the stored
 * IntroductionActivity.Callbacks owner, to the static onMobileToggled.
 */
package com.opera.max.ui.grace.intro;

import android.widget.CompoundButton;

public final class MobileToggledListener implements CompoundButton.OnCheckedChangeListener {
    public final IntroductionActivity.Callbacks owner;
    public MobileToggledListener(IntroductionActivity.Callbacks owner) { this.owner = owner; }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        IntroductionActivity.Callbacks.onMobileToggled(owner, buttonView, isChecked);
    }
}
