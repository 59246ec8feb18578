package app.seldevo;

import android.content.DialogInterface;

/**
 * Forwards the dialog and button to SeldeVoDialogs.onAcknowledgeClick.
 */
public final class CloseClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SeldeVoDialogs.onAcknowledgeClick(dialog, which);
    }
}
