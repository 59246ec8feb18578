/*
 * Implements ResultCallback for AppDetailsActivity: each reported TimeSpan is passed, with the
 * activity held since construction, to the static handleRangeClose.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.AppDetailsActivity;
import com.opera.max.util.TimeSpan;

public final class AppDetailsCloseListener implements ResultCallback {
    public final AppDetailsActivity activity;

    public AppDetailsCloseListener(AppDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRangeChanged(TimeSpan range) {
        AppDetailsActivity.handleRangeClose(activity, range);
    }
}
