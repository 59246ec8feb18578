/*
 * Dialog listener that sends the held fragment, the dialog and the which value to
 * PremiumFragment.onItemClick; for list dialogs, which is an item position, and otherwise a button
 * id.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumFragmentItemClickListener implements DialogInterface.OnClickListener {
    public final PremiumFragment fragment;

    public PremiumFragmentItemClickListener(PremiumFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PremiumFragment.onItemClick(fragment, dialog, which);
    }
}
