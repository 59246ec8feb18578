/*
 * Carries an activity, a Runnable and an AppSettings value into a dialog button callback; each
 * click forwards all three, plus the dialog and the which code, to
 * MainActivity.handleDialogChoice.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.MainActivity;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public final Runnable onConfirm;

    public final AppSettings choice;

    public MainDialogClickListener(MainActivity activity, Runnable onConfirm, AppSettings choice) {
        this.activity = activity;
        this.onConfirm = onConfirm;
        this.choice = choice;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.handleDialogChoice(activity, onConfirm, choice, dialog, which);
    }
}
