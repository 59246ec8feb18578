/*
 * Defers a call to the static FeatureHintManager.notifyAllListeners, for the manager given at
 * construction, until the Runnable runs.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.FeatureHintManager;

/**
 * Tells all of the manager's listeners when executed.
 */
public final class ManagerStopTask implements Runnable {
    public final FeatureHintManager manager;

    public ManagerStopTask(FeatureHintManager featureHintManager) {
        this.manager = featureHintManager;
    }

    @Override
    public final void run() {
        FeatureHintManager.notifyAllListeners(manager);
    }
}
