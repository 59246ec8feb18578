package app.ui.listeners;

import com.opera.max.ui.dashboard.AppMonthlyTimelineFragment;
import com.opera.max.ui.v2.timeline.TimelineBuilder;

/**
 * Forwards each timeline page change to the monthly fragment's handlePageChange.
 */
public final class TimelinePageListener implements TimelineBuilder.Callback {

    public final AppMonthlyTimelineFragment owner;

    public TimelinePageListener(AppMonthlyTimelineFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onPageChanged() {
        AppMonthlyTimelineFragment.handlePageChange(owner);
    }
}
