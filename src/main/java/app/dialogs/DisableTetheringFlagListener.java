/*
 * Click listener that hands its owner, a boolean fixed at construction, and the view to
 * DialogDisableTethering.handleConfirmClick.
 */
package app.dialogs;

import android.view.View;

import com.opera.max.ui.v2.dialogs.DialogDisableTethering;

public final class DisableTetheringFlagListener implements View.OnClickListener {
    public final DialogDisableTethering owner;
    /**
     * Chosen when the listener is built, so one instance always sends the same value.
     */
    public final boolean enabled;

    public DisableTetheringFlagListener(DialogDisableTethering owner, boolean enabled) {
        this.owner = owner;
        this.enabled = enabled;
    }

    @Override
    public final void onClick(View view) {
        DialogDisableTethering.handleConfirmClick(owner, enabled, view);
    }
}
