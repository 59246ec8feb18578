/*
 * Stateless dialog button listener that passes the dialog and the which code straight to
 * PremiumFragment.handleOk.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumDialogOkListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PremiumFragment.handleOk(dialog, which);
    }
}
