/*
 * On each WebAppManager usage change, calls UltraLauncherActivity.requestRefresh for the activity
 * held since construction, keeping it reachable while registered.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.UltraLauncherActivity;
import com.opera.max.webapps.WebAppManager;

public final class LauncherCallback implements WebAppManager.UsageListener {
    public final UltraLauncherActivity launcher;

    public LauncherCallback(UltraLauncherActivity launcher) {
        this.launcher = launcher;
    }

    @Override
    public void onUsageChanged() {
        UltraLauncherActivity.requestRefresh(launcher);
    }
}
