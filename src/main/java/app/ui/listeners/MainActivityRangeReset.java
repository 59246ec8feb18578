/*
 * ResultCallback that passes each TimeSpan and the stored activity to
 * MainActivity.handleRangeReset; it differs from MainActivityRangeListener only in the static
 * method called.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.MainActivity;
import com.opera.max.util.TimeSpan;

public final class MainActivityRangeReset implements ResultCallback {
    public final MainActivity activity;

    public MainActivityRangeReset(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRangeChanged(TimeSpan range) {
        MainActivity.handleRangeReset(activity, range);
    }
}
