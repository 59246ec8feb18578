/*
 * Runnable that calls MainActivity.runUpdate with the held activity, so the update can be posted
 * or scheduled.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.MainActivity;

public final class MainActivityUpdateTask implements Runnable {
    public final MainActivity mainActivity;

    public MainActivityUpdateTask(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity.runUpdate(mainActivity);
    }
}
