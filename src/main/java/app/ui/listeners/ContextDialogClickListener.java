package app.ui.listeners;

import android.content.Context;
import android.content.DialogInterface;

import com.opera.max.ui.dashboard.CardsFragment2;
import com.opera.max.web.AppManager;

/**
 * Captures the app and context when the listener is built; a click passes both, plus the dialog
 * and button, to CardsFragment2.allowApp.
 */
public final class ContextDialogClickListener implements DialogInterface.OnClickListener {
   public final AppManager.AppInfo appInfo;
   public final Context context;

   public ContextDialogClickListener(AppManager.AppInfo appInfo, Context context) {
      this.appInfo = appInfo;
      this.context = context;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      CardsFragment2.allowApp(this.appInfo, this.context, dialog, which);
   }
}
