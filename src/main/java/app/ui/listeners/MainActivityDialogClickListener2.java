/*
 * Dialog button listener that forwards each click, with its captured runnable and settings, to
 * MainActivity.handlePositive.
 */
package app.ui.listeners;

import android.content.DialogInterface;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.MainActivity;

public final class MainActivityDialogClickListener2 implements DialogInterface.OnClickListener {
   public final Runnable action;
   public final AppSettings settings;

   public MainActivityDialogClickListener2(Runnable action, AppSettings settings) {
      this.action = action;
      this.settings = settings;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // The dialog and button index are passed after the two captured values.
      MainActivity.handlePositive(this.action, this.settings, dialog, which);
   }
}
