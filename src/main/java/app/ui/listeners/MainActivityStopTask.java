/*
 * Runnable wrapper: running it calls the static MainActivity.runStop for the activity passed to
 * the constructor.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.MainActivity;

public final class MainActivityStopTask implements Runnable {

    public final MainActivity activity;

    public MainActivityStopTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity.runStop(activity);
    }
}
