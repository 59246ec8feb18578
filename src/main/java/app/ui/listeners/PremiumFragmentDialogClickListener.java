/*
 * Stateless dialog listener: each press sends the dialog and the button id to the static
 * PremiumFragment.onPositiveClick, without any fragment reference.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumFragmentDialogClickListener implements DialogInterface.OnClickListener {
    public PremiumFragmentDialogClickListener() {
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PremiumFragment.onPositiveClick(dialog, which);
    }
}
