/*
 * Click listener that forwards its DialogTetheringActivated owner and the clicked view to the
 * static handleCloseClick.
 */
package app.dialogs;

import android.view.View;

import com.opera.max.ui.v2.dialogs.DialogTetheringActivated;

public final class TetheringActivatedCloseListener implements View.OnClickListener {
    /**
     * Set once in the constructor.
     */
    public final DialogTetheringActivated owner;

    public TetheringActivatedCloseListener(DialogTetheringActivated owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        DialogTetheringActivated.handleCloseClick(owner, view);
    }
}
