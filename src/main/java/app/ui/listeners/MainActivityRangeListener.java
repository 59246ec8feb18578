/*
 * Receives TimeSpan results through ResultCallback and hands each one, together with the stored
 * MainActivity, to its static handleRangeSelected method.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.MainActivity;
import com.opera.max.util.TimeSpan;

public final class MainActivityRangeListener implements ResultCallback {

    public final MainActivity activity;

    public MainActivityRangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onRangeChanged(TimeSpan range) {
        MainActivity.handleRangeSelected(activity, range);
    }
}
