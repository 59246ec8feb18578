/*
 * Binds one timeline at construction and keeps it final, so every tap on any view sharing this
 * listener reaches that same timeline's intro handler.
 */
package com.opera.max.ui.v2.timeline;

import android.view.View;

/**
 * Click handler that passes its timeline on to AppDailyTimeline.onIntroClick.
 */
public final class AppDailyDetailClickListener implements View.OnClickListener {
    public final AppDailyTimeline timeline;

    public AppDailyDetailClickListener(final AppDailyTimeline timeline) {
        this.timeline = timeline;
    }

    @Override
    public final void onClick(final View view) {
        AppDailyTimeline.onIntroClick(this.timeline, view);
    }
}
