/*
 * On every TimeManager time change, calls loadDefaultRange directly on the stored
 * AppDailyTimelineFragment instance, with no static helper in between.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.AppDailyTimelineFragment;
import com.opera.max.web.TimeManager;

public final class TimeManagerRefreshListener implements TimeManager.TimeChangeListener {

    public final AppDailyTimelineFragment owner;

    public TimeManagerRefreshListener(AppDailyTimelineFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onTimeChanged() {
        owner.loadDefaultRange();
    }
}
