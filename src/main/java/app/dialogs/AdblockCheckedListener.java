/*
 * Relays each checkbox toggle to AdblockWarningDialog.onAdblockCheckedChanged, passing the button
 * and its new checked state unchanged.
 */
package app.dialogs;

import android.widget.CompoundButton;

public final class AdblockCheckedListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AdblockWarningDialog.onAdblockCheckedChanged(buttonView, isChecked);
    }
}
