/*
 * Routes a dialog's cancel event to FragmentDialog.handleCancel for its holder. FragmentDialog
 * attaches one of these to each dialog it builds.
 */
package com.opera.max.ui.v2.custom;

import android.content.DialogInterface;

public final class DialogCancelListener
        implements DialogInterface.OnCancelListener {
    public final FragmentDialog holder;

    public DialogCancelListener(FragmentDialog holder) {
        this.holder = holder;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        FragmentDialog.handleCancel(this.holder, dialogInterface);
    }
}
