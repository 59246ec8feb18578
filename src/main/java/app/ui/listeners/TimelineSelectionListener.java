/*
 * Index listener for the daily timeline; it keeps only the owner set in its constructor and passes
 * the index through unchanged alongside it.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.AppDailyTimelineFragment;
import com.opera.max.ui.v2.timeline.BaseTimelineView;

/**
 * Passes each timeline index change to the owner's static callUpdateBestRange.
 */
public final class TimelineSelectionListener implements BaseTimelineView.OnIndexChangedListener {
    public final AppDailyTimelineFragment owner;

    public TimelineSelectionListener(AppDailyTimelineFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onIndexChanged(int index) {
        AppDailyTimelineFragment.callUpdateBestRange(owner, index);
    }
}
