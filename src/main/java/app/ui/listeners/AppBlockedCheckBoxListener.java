/*
 * Click listener that passes its captured activity and checkbox, plus the clicked view, to
 * AppBlockedDialogActivity.onNegativeClicked.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.CheckBox;

import com.opera.max.ui.dashboard.AppBlockedDialogActivity;

public final class AppBlockedCheckBoxListener implements View.OnClickListener {
   public final AppBlockedDialogActivity activity;
   public final CheckBox checkBox;

   public AppBlockedCheckBoxListener(AppBlockedDialogActivity activity, CheckBox checkBox) {
      this.activity = activity;
      this.checkBox = checkBox;
   }

   @Override
   public final void onClick(View view) {
      // Takes the same arguments as AppBlockedCheckBoxClickListener but calls onNegativeClicked
      // instead of onPositiveClicked.
      AppBlockedDialogActivity.onNegativeClicked(this.activity, this.checkBox, view);
   }
}
