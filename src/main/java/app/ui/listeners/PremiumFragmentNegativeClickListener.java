/*
 * Stateless dialog listener: each press hands the dialog and the button id to the static
 * PremiumFragment.onNegativeClick, holding no fragment reference.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumFragmentNegativeClickListener implements DialogInterface.OnClickListener {
    public PremiumFragmentNegativeClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PremiumFragment.onNegativeClick(dialog, which);
    }
}
