/*
 * Holds the single PrivacyTimer, created on the first getInstance call, and forwards start, stop
 * and state updates to it. The timer's state is recomputed from the feature flag and the plan each
 * time updateTimerState runs.
 */
package com.opera.max.boost;

import com.opera.max.util.FeatureFlags;
import com.opera.max.web.PlanManager;

public class BoostTimerManager {

    private static BoostTimerManager instance;
    private final PrivacyTimer timer;

    private BoostTimerManager() {
        timer = new PrivacyTimer(shouldDisableTimer());
    }

    public static BoostTimerManager getInstance() {
        if (instance == null) {
            instance = new BoostTimerManager();
        }
        return instance;
    }

    /**
     * True when the feature flag is on or the plan is below premium; the value is passed as the
     * timer's state.
     */
    private boolean shouldDisableTimer() {
        return FeatureFlags.getInstance().isUdsEnabled() || !PlanManager.getInstance().isPremiumOrAbove();
    }

    /**
     * Does not create the instance, so it does nothing before first use.
     */
    public static void stopIfRunning() {
        if (instance != null) {
            instance.stopTimer();
        }
    }

    public PrivacyTimer getTimer() {
        return timer;
    }

    public void updateTimerState() {
        timer.setPrivacyState(shouldDisableTimer());
    }

    public void startTimer() {
        timer.start();
    }

    public void stopTimer() {
        timer.stop();
    }
}
