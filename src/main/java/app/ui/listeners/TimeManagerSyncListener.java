/*
 * TimeManager listener holding only the monthly fragment reference set in its constructor; the
 * callback takes no arguments and passes just that owner to the static helper.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.AppMonthlyTimelineFragment;
import com.opera.max.web.TimeManager;

/**
 * Forwards every time change to the monthly fragment's callLoadDefaultRangeAndRefresh.
 */
public final class TimeManagerSyncListener implements TimeManager.TimeChangeListener {
    public final AppMonthlyTimelineFragment owner;

    public TimeManagerSyncListener(AppMonthlyTimelineFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onTimeChanged() {
        AppMonthlyTimelineFragment.callLoadDefaultRangeAndRefresh(owner);
    }
}
