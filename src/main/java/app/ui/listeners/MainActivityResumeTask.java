/*
 * Runnable wrapper: running it calls the static MainActivity.runResume for the activity passed to
 * the constructor.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.MainActivity;

public final class MainActivityResumeTask implements Runnable {

    public final MainActivity activity;

    public MainActivityResumeTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity.runResume(activity);
    }
}
