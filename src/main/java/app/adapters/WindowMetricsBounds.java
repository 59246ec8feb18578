/*
 * Static pass-through returning the window's bounds rectangle from a WindowMetrics.
 */
package app.adapters;

import android.graphics.Rect;
import android.view.WindowMetrics;

public abstract class WindowMetricsBounds {

    public static Rect windowBounds(WindowMetrics metrics) {
        return metrics.getBounds();
    }
}
