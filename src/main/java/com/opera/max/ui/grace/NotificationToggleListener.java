/*
 * Passes each toggle to ChargeScreenSettingsActivity.handleNotificationToggle for the stored
 * activity and returns its result as the toggle's answer.
 */
package com.opera.max.ui.grace;

public final class NotificationToggleListener implements ToggleButton.ToggleCheckListener {

   public final ChargeScreenSettingsActivity activity;

   public NotificationToggleListener(ChargeScreenSettingsActivity activity) {
      super();
      this.activity = activity;
   }

   @Override
   public final boolean onToggle(final ToggleButton button) {
      return ChargeScreenSettingsActivity.handleNotificationToggle(activity, button);
   }
}
