/*
 * TimelineBuilder callback holding only the monthly fragment reference set in its constructor;
 * onComplete receives no data and hands just that owner to the static helper.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.AppMonthlyTimelineFragment;
import com.opera.max.ui.v2.timeline.TimelineBuilder;

/**
 * Forwards each completed timeline build to the monthly fragment's callApplyVisibility.
 */
public final class TimelinePageListener implements TimelineBuilder.Callback {

    public final AppMonthlyTimelineFragment owner;

    public TimelinePageListener(AppMonthlyTimelineFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onComplete() {
        AppMonthlyTimelineFragment.callApplyVisibility(owner);
    }
}
