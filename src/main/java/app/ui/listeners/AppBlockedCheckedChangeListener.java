/*
 * Stateless listener that forwards every checked change, with the button and its new state, to
 * AppBlockedDialogActivity.onToggleChanged.
 */
package app.ui.listeners;

import android.widget.CompoundButton;

import com.opera.max.ui.dashboard.AppBlockedDialogActivity;

public final class AppBlockedCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
   @Override
   public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
      AppBlockedDialogActivity.onToggleChanged(button, isChecked);
   }
}
