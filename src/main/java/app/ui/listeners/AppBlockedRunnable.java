/*
 * Runnable that calls AppBlockedDialogActivity.postNotification with the context, app info and
 * checked flag captured at construction.
 */
package app.ui.listeners;

import android.content.Context;

import com.opera.max.ui.dashboard.AppBlockedDialogActivity;
import com.opera.max.web.AppManager;

public final class AppBlockedRunnable implements Runnable {
   public final Context context;
   public final AppManager.AppInfo appInfo;
   /**
    * Fixed when the runnable is built, so a delayed run uses that value and not any later one.
    */
   public final boolean checked;

   public AppBlockedRunnable(Context context, AppManager.AppInfo appInfo, boolean checked) {
      this.context = context;
      this.appInfo = appInfo;
      this.checked = checked;
   }

   @Override
   public final void run() {
      AppBlockedDialogActivity.postNotification(this.context, this.appInfo, this.checked);
   }
}
