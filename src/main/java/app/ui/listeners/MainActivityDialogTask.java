/*
 * Runnable that holds an activity and an AlertDialog and, when run, passes both to
 * MainActivity.runDialog, so that call can be queued or deferred.
 */
package app.ui.listeners;

import android.app.AlertDialog;

import com.opera.max.ui.dashboard.MainActivity;

public final class MainActivityDialogTask implements Runnable {
    public final MainActivity mainActivity;
    public final AlertDialog dialog;

    public MainActivityDialogTask(MainActivity mainActivity, AlertDialog dialog) {
        this.mainActivity = mainActivity;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        MainActivity.runDialog(mainActivity, dialog);
    }
}
