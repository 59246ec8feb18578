/*
 * Dialog click listener that passes the held fragment, the dialog and the pressed button id to
 * PremiumFragment.onDialogAction, which decides the reaction.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumFragmentDialogActionListener implements DialogInterface.OnClickListener {
    public final PremiumFragment fragment;


    public PremiumFragmentDialogActionListener(PremiumFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PremiumFragment.onDialogAction(fragment, dialog, which);
    }
}
