/*
 * Click listener holding one DialogDisableTethering; it passes that owner and the clicked view to
 * the static handleCancelClick.
 */
package app.dialogs;

import android.view.View;

import com.opera.max.ui.v2.dialogs.DialogDisableTethering;

public final class DisableTetheringClickListener implements View.OnClickListener {
    /**
     * Set once in the constructor.
     */
    public final DialogDisableTethering owner;

    public DisableTetheringClickListener(DialogDisableTethering owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        DialogDisableTethering.handleCancelClick(owner, view);
    }
}
