/*
 * Static pass-through returning the WindowInsets held by a WindowMetrics.
 */
package app.adapters;

import android.view.WindowInsets;
import android.view.WindowMetrics;

public abstract class WindowMetricsInsets {

    public static WindowInsets windowInsets(WindowMetrics metrics) {
        return metrics.getWindowInsets();
    }
}
