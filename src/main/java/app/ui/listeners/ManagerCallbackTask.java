/*
 * Runnable that binds a FeatureHintManager to one Feature and, when executed, calls the static
 * FeatureHintManager.notifyFeature with that pair.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.FeatureHintManager;

public final class ManagerCallbackTask implements Runnable {

    public final FeatureHintManager manager;

    public final FeatureHintManager.Feature target;

    public ManagerCallbackTask(FeatureHintManager manager, FeatureHintManager.Feature feature) {
        this.manager = manager;
        this.target = feature;
    }

    @Override
    public final void run() {
        FeatureHintManager.notifyFeature(manager, target);
    }
}
