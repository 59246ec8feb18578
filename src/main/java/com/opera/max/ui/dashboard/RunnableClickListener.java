package com.opera.max.ui.dashboard;

import android.content.DialogInterface;

/**
 * Passes the runnable, the dialog and the clicked button to onRunAfterLoginClick instead of running
 * it directly.
 */
public final class RunnableClickListener implements DialogInterface.OnClickListener {
    public final Runnable runnable;

    public RunnableClickListener(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        DialogActions.GoogleLoginHandler.onRunAfterLoginClick(runnable, dialog, which);
    }
}
