/*
 * Dialog button listener that AlertDialogs uses for the cancel button. It dismisses the dialog and
 * ignores which button fired.
 */
package app.dialogs;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AlertDialogs.dismissOnClick(dialog, which);
    }
}
