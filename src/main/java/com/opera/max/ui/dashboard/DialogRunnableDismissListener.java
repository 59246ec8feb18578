/*
 * Dialog click listener that forwards its stored Runnable, the dialog and the pressed button index
 * to DialogActions.onRunnableNegative.
 */
package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

public final class DialogRunnableDismissListener implements DialogInterface.OnClickListener {

    public final Runnable action;

    public DialogRunnableDismissListener(Runnable action) {

        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        DialogActions.onRunnableNegative(this.action, di, i);
    }
}
