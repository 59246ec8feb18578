/*
 * Battery optimization whitelist changes call TimelineFragment.refreshFragment for the fragment
 * held in the activity field; the callback has no arguments to forward.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.TimelineFragment;
import com.opera.max.web.BatteryOptimizationManager;

public final class TimelineRefreshListener implements BatteryOptimizationManager.WhitelistListener {
    public final TimelineFragment activity;

    public TimelineRefreshListener(TimelineFragment activity) {
        this.activity = activity;
    }


    @Override
    public final void onChanged() {
        TimelineFragment.refreshFragment(activity);
    }
}
