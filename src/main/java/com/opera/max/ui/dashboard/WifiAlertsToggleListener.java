/*
 * Forwards a toggle event to the static AlertHolder.onToggleChanged with the captured holder.
 */
package com.opera.max.ui.dashboard;

public final class WifiAlertsToggleListener implements com.opera.max.ui.grace.ToggleButton.ToggleCheckListener {
    public final WifiAlertsFragment.AlertHolder alertHolder;

    public WifiAlertsToggleListener(WifiAlertsFragment.AlertHolder alertHolder) {
        this.alertHolder = alertHolder;
    }

    @Override
    public final boolean onToggle(com.opera.max.ui.grace.ToggleButton toggleButton) {
        // The boolean result goes back unchanged, so the handler decides the toggle's outcome.
        return WifiAlertsFragment.AlertHolder.onToggleChanged(alertHolder,toggleButton);
    }
}
