/*
 * Passes each toggle to ChargeScreenSettingsActivity.handleLockscreenToggle for the stored
 * activity and returns its result as the toggle's answer.
 */
package com.opera.max.ui.grace;

public final class LockscreenToggleListener implements ToggleButton.ToggleCheckListener {

   public final ChargeScreenSettingsActivity activity;


   public LockscreenToggleListener(ChargeScreenSettingsActivity activity) {
      super();
      this.activity = activity;
   }

   @Override
   public final boolean onToggle(final ToggleButton button) {
      return ChargeScreenSettingsActivity.handleLockscreenToggle(activity, button);
   }


}
