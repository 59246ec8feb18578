package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

/**
 * Cancel listener forwarding the captured RegistrationHelper and the cancelled DialogInterface to
 * the static onDialogCancel; per the DialogInterface contract it fires on cancellation, not on
 * every dismissal.
 */
public final class PremiumCancelListener implements DialogInterface.OnCancelListener {
    public final PremiumFragment.RegistrationHelper helper;

    public PremiumCancelListener(PremiumFragment.RegistrationHelper helper) {
        this.helper = helper;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        PremiumFragment.RegistrationHelper.onDialogCancel(this.helper, dialogInterface);
    }
}
