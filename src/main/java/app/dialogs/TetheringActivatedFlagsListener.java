/*
 * Click listener that passes its owner, two booleans fixed at construction, and the view to
 * DialogTetheringActivated.handleSettingsClick, with checked before enabled.
 */
package app.dialogs;

import android.view.View;

import com.opera.max.ui.v2.dialogs.DialogTetheringActivated;

public final class TetheringActivatedFlagsListener implements View.OnClickListener {
    public final DialogTetheringActivated owner;
    /**
     * Both flags are captured when the listener is built, not read at click time.
     */
    public final boolean checked;
    public final boolean enabled;

    public TetheringActivatedFlagsListener(DialogTetheringActivated owner, boolean checked, boolean enabled) {
        this.owner = owner;
        this.checked = checked;
        this.enabled = enabled;
    }

    @Override
    public final void onClick(View view) {
        DialogTetheringActivated.handleSettingsClick(owner, checked, enabled, view);
    }
}
