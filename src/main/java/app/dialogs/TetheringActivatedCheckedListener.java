/*
 * Forwards every checked-state change to DialogTetheringActivated.onTetheringToggled. It holds no
 * owner, so it passes only the button and flag.
 */
package app.dialogs;

import android.widget.CompoundButton;

import com.opera.max.ui.v2.dialogs.DialogTetheringActivated;

public final class TetheringActivatedCheckedListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        DialogTetheringActivated.onTetheringToggled(buttonView, isChecked);
    }
}
