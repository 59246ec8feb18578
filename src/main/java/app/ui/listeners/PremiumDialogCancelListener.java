/*
 * Stateless dialog button listener that passes the dialog and the which code straight to
 * PremiumFragment.handleCancel.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumDialogCancelListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PremiumFragment.handleCancel(dialog, which);
    }
}
