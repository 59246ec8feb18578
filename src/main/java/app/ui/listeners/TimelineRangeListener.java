/*
 * Index listener for the monthly timeline; it keeps only the owner set in its constructor and
 * passes the index through unchanged alongside it.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.AppMonthlyTimelineFragment;
import com.opera.max.ui.v2.timeline.BaseTimelineView;

/**
 * Passes each monthly timeline index change to the owner's static callUpdateBestRange.
 */
public final class TimelineRangeListener implements BaseTimelineView.OnIndexChangedListener {
    public final AppMonthlyTimelineFragment owner;

    public TimelineRangeListener(AppMonthlyTimelineFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onIndexChanged(int index) {
        AppMonthlyTimelineFragment.callUpdateBestRange(owner, index);
    }
}
