/*
 * Stateless dialog listener: each press hands the dialog and the button id to the static
 * PremiumFragment.onNeutralClick, holding no fragment reference.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.opera.max.ui.dashboard.PremiumFragment;

public final class PremiumFragmentNeutralClickListener implements DialogInterface.OnClickListener {
    public PremiumFragmentNeutralClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PremiumFragment.onNeutralClick(dialog, which);
    }
}
