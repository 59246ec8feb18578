/*
 * Runnable that passes the activity and the alert dialog captured at construction to
 * MainActivity.dismissAlertDialog.
 */
package app.ui.listeners;

import android.app.AlertDialog;

import com.opera.max.ui.dashboard.MainActivity;

public final class MainActivityDismissRunnable implements Runnable {
   public final MainActivity activity;
   public final AlertDialog dialog;

   public MainActivityDismissRunnable(MainActivity activity, AlertDialog dialog) {
      this.activity = activity;
      this.dialog = dialog;
   }

   @Override
   public final void run() {
      MainActivity.dismissAlertDialog(this.activity, this.dialog);
   }
}
