/*
 * Forwards every checked-state change to DialogThirdPartyVpnActivated.onVpnToggleChanged, passing
 * only the button and its new flag.
 */
package app.dialogs;

import android.widget.CompoundButton;

import com.opera.max.ui.v2.dialogs.DialogThirdPartyVpnActivated;

public final class ThirdPartyVpnActivatedCheckedListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        DialogThirdPartyVpnActivated.onVpnToggleChanged(buttonView, isChecked);
    }
}
