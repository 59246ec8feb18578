/*
 * Click handler that passes each click, with the BackgroundUsageAlertActivity it was built with,
 * to BackgroundUsageAlertActivity.onIgnoreClicked.
 */
package com.opera.max.web;

import android.view.View;

public final class AlertCancelListener implements View.OnClickListener {
    public final BackgroundUsageAlertActivity activity;

    public AlertCancelListener(BackgroundUsageAlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        BackgroundUsageAlertActivity.onIgnoreClicked(activity, view);
    }
}
