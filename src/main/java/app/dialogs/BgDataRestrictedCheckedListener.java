/*
 * Forwards every checked-state change to DialogBgDataRestricted.onBgDataToggled. It holds no
 * owner, so it passes only the button and flag.
 */
package app.dialogs;

import android.widget.CompoundButton;

import com.opera.max.ui.v2.dialogs.DialogBgDataRestricted;

public final class BgDataRestrictedCheckedListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        DialogBgDataRestricted.onBgDataToggled(buttonView, isChecked);
    }
}
