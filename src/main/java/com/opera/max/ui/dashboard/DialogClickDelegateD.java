/*
 * Forwards every button click on a dialog, with the dialog and button index, to
 * DialogManager.onPositiveClick for the DialogManager given at construction.
 */
package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

public final class DialogClickDelegateD implements DialogInterface.OnClickListener {
    public final DialogManager owner;

    public DialogClickDelegateD(DialogManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DialogManager.onPositiveClick(owner, dialog, which); }
}
