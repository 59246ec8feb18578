/*
 * Carries no state, so one instance can serve any number of views; each tap only hands the view to
 * the static handler.
 */
package com.opera.max.ui.v2.timeline;

import android.view.View;

/**
 * Stateless click handler that forwards to AppDailyTimeline.onBoostClick.
 */
public final class AppDailyDefaultClickListener implements View.OnClickListener {
    public AppDailyDefaultClickListener() {
    }

    @Override
    public final void onClick(final View view) {
        AppDailyTimeline.onBoostClick(view);
    }
}
