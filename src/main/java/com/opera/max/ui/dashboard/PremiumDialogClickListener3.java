/*
 * Dialog click listener without state: it passes the DialogInterface and button index straight to
 * the static PremiumFragment.RegistrationHelper.onDialogClick.
 */
package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

public final class PremiumDialogClickListener3 implements DialogInterface.OnClickListener {
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        PremiumFragment.RegistrationHelper.onDialogClick(dialogInterface, i);
    }
}
