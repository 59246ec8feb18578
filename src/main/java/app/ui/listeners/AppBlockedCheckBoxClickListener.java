/*
 * Click listener that passes the activity and checkbox captured at construction, plus the clicked
 * view, to AppBlockedDialogActivity.onPositiveClicked.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.CheckBox;

import com.opera.max.ui.dashboard.AppBlockedDialogActivity;

public final class AppBlockedCheckBoxClickListener implements View.OnClickListener {
   /**
    * The fields are final, so one listener instance always forwards the same activity and checkbox
    * pair.
    */
   public final AppBlockedDialogActivity activity;
   public final CheckBox checkBox;

   public AppBlockedCheckBoxClickListener(AppBlockedDialogActivity activity, CheckBox checkBox) {
      this.activity = activity;
      this.checkBox = checkBox;
   }

   @Override
   public final void onClick(View view) {
      AppBlockedDialogActivity.onPositiveClicked(this.activity, this.checkBox, view);
   }
}
