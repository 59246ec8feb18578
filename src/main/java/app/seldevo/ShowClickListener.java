package app.seldevo;

import android.content.DialogInterface;

/**
 * Forwards the dialog and button to SeldeVoDialogs.onOkClick.
 */
public final class ShowClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SeldeVoDialogs.onOkClick(dialog, which);
    }
}
