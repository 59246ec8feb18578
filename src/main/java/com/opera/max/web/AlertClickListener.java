/*
 * Click handler that passes each click, with the BackgroundUsageAlertActivity captured at
 * construction, to BackgroundUsageAlertActivity.onBlockClicked.
 */
package com.opera.max.web;

import android.view.View;

public final class AlertClickListener implements View.OnClickListener {
    public final BackgroundUsageAlertActivity activity;

    public AlertClickListener(BackgroundUsageAlertActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        BackgroundUsageAlertActivity.onBlockClicked(activity, view);
    }
}
