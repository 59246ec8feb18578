/*
 * Dismiss listener that passes its stored Runnable and the dismissed dialog to
 * MainActivity.onDialogDismiss on every dismiss callback.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.opera.max.ui.dashboard.MainActivity;

public final class MainActivityDismissListener implements DialogInterface.OnDismissListener {
    public final Runnable task;

    public MainActivityDismissListener(Runnable task) {
        this.task = task;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        MainActivity.onDialogDismiss(task, dialog);
    }
}
