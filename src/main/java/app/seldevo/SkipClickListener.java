package app.seldevo;

import android.content.DialogInterface;

/**
 * Forwards the dialog and button to SeldeVoDialogs.onSignInClick.
 */
public final class SkipClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SeldeVoDialogs.onSignInClick(dialog, which);
    }
}
