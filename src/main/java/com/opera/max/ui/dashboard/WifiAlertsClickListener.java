/*
 * Forwards a click on an alert view to the static AlertHolder.onItemClick, passing the holder
 * captured at construction together with the clicked view.
 */
package com.opera.max.ui.dashboard;

import android.view.View;

public final class WifiAlertsClickListener implements View.OnClickListener {
    public final WifiAlertsFragment.AlertHolder alertHolder;

    public WifiAlertsClickListener(WifiAlertsFragment.AlertHolder alertHolder) {
        this.alertHolder = alertHolder;
    }

    @Override
    public final void onClick(View view) {
        WifiAlertsFragment.AlertHolder.onItemClick(alertHolder, view);
    }
}
