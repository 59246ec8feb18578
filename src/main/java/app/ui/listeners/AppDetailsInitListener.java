/*
 * Receives TimeSpan results as a ResultCallback and hands each one, together with the stored
 * AppDetailsActivity, to its static handleRangeInit method.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.AppDetailsActivity;
import com.opera.max.util.TimeSpan;

public final class AppDetailsInitListener implements ResultCallback {
    public final AppDetailsActivity activity;

    public AppDetailsInitListener(AppDetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRangeChanged(TimeSpan range) {
        AppDetailsActivity.handleRangeInit(activity, range);
    }
}
