package listeners;

import com.opera.max.ui.lockscreen.LockscreenAdapter;
import com.opera.max.ui.v2.cards.SubscriptionTextUtils;

/**
 * Once a plan is activated, the lock screen adapter drops its pending sunset card.
 */
public final class PlanChangeCallback implements SubscriptionTextUtils.PlanChangeWatcher.PlanChangeCallback {
    public final LockscreenAdapter adapter;

    public PlanChangeCallback(LockscreenAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onPlanActivated() {
        LockscreenAdapter.handleSunsetReady(adapter);
    }
}
