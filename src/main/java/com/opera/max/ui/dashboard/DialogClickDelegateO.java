/*
 * Forwards every button click on a dialog, with the dialog and button index, to
 * DialogManager.onNegativeClick for the DialogManager given at construction.
 */
package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

public final class DialogClickDelegateO implements DialogInterface.OnClickListener {
    public final DialogManager owner;

    public DialogClickDelegateO(DialogManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DialogManager.onNegativeClick(owner, dialog, which); }
}
