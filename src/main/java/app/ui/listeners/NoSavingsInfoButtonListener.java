/*
 * Forwards dialog button clicks, with the DialogInterface and button index, to
 * NoSavingsInfoDialog.dismissOnClick for the dialog fixed at construction, which then dismisses
 * it.
 */
package app.ui.listeners;

import android.content.DialogInterface;

public final class NoSavingsInfoButtonListener implements DialogInterface.OnClickListener {
    public final NoSavingsInfoDialog dialog;

    public NoSavingsInfoButtonListener(NoSavingsInfoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        NoSavingsInfoDialog.dismissOnClick(dialog, dialogInterface, i);
    }
}
