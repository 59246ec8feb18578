/*
 * Configures the shared timer logic for the privacy meter, choosing the config key prefix and
 * mobile defaults by feature flag; config always permits enabling.
 */
package com.opera.max.boost;

import meters.TimerKind;

import com.opera.max.util.FeatureFlags;

public final class PrivacyTimer extends BaseTimer {

    PrivacyTimer(boolean isEnabled) {
        super(
                TimerKind.StealthTimerMeter,
                FeatureFlags.getInstance().isUdsEnabled() ? "timer.privacy" : "timer.privacy.2",
                /* boolean mobile */ !FeatureFlags.getInstance().isUdsEnabled(),
                /* boolean enabledByConfig */ true,
                isEnabled);
    }

}
