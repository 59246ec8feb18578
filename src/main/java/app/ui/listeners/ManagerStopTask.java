package app.ui.listeners;

import com.opera.max.ui.dashboard.FeatureHintManager;

/**
 * Runs the manager's stop step when executed.
 */
public final class ManagerStopTask implements Runnable {
    public final FeatureHintManager manager;

    public ManagerStopTask(FeatureHintManager featureHintManager) {
        this.manager = featureHintManager;
    }

    @Override
    public final void run() {
        FeatureHintManager.runStop(manager);
    }
}
