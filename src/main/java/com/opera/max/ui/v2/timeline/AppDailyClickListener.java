/*
 * Click callback object: each tap passes the timeline stored at construction, plus the tapped
 * view, to a static handler, and it keeps no other state.
 */
package com.opera.max.ui.v2.timeline;

import android.view.View;

/**
 * Click handler that passes its timeline on to AppDailyTimeline.onResetClick.
 */
public final class AppDailyClickListener implements View.OnClickListener {
    public final AppDailyTimeline timeline;

    public AppDailyClickListener(final AppDailyTimeline timeline) {
        this.timeline = timeline;
    }

    @Override
    public final void onClick(final View view) {
        AppDailyTimeline.onResetClick(this.timeline, view);
    }
}
