/*
 * Dialog button listener that passes its stored Runnable, the dialog and the which value of the
 * pressed button to MainActivity.onDialogButton unchanged.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.opera.max.ui.dashboard.MainActivity;

public final class MainActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final Runnable task;

    public MainActivityDialogClickListener(Runnable task) {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.onDialogButton(task, dialog, which);
    }
}
