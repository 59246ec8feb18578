/*
 * Static pass-through returning the WindowManager's current window metrics, for use with the
 * bounds and insets helpers.
 */
package app.adapters;

import android.view.WindowManager;
import android.view.WindowMetrics;

public abstract class WindowMetricsProvider {

    public static WindowMetrics currentWindowMetrics(WindowManager manager) {
        return manager.getCurrentWindowMetrics();
    }
}
