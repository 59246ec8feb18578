/*
 * Runnable wrapper: running it calls the static MainActivity.runRefresh for the activity passed to
 * the constructor.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.MainActivity;

public final class MainActivityRefreshTask implements Runnable {
    public final MainActivity activity;

    public MainActivityRefreshTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity.runRefresh(activity);
    }
}
