/*
 * Dialog click listener that forwards its stored Runnable, the dialog and the pressed button index
 * to DialogActions.onRunnableClick.
 */
package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

public final class DialogRunnableListener implements DialogInterface.OnClickListener {

    public final Runnable action;

    public DialogRunnableListener(Runnable action) {

        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        DialogActions.onRunnableClick(this.action, di, i);
    }
}
