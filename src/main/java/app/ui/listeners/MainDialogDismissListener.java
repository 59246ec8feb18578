/*
 * On dialog dismissal, passes the Runnable given at construction and the dismissed dialog to the
 * static MainActivity.handleDismiss; it holds no activity reference.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.opera.max.ui.dashboard.MainActivity;

public final class MainDialogDismissListener implements DialogInterface.OnDismissListener {
    public final Runnable onDone;

    public MainDialogDismissListener(Runnable runnable) {
        this.onDone = runnable;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        MainActivity.handleDismiss(onDone, dialog);
    }
}
