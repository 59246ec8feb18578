package dialogs;

import android.content.Context;

import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.util.DeviceCapabilities;

/**
 * Features that the user's plan must unlock. A locked feature asks the user to upgrade.
 */
public final class UnlockGate {
    public enum UnlockFeature {
        APP_BLOCKING
    }

    private UnlockGate() {
    }

    /**
     * True while the plan doesn't unlock the feature; the upgrade prompt is then shown, and
     * accepting it opens the premium screen.
     */
    public static boolean isLocked(Context context, UnlockFeature feature) {
        return DeviceCapabilities.promptUnlockIfNeeded(context, () -> PremiumActivity.start(context));
    }
}
