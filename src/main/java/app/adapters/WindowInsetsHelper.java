/*
 * Static pass-through returning the insets for the given type mask, counted whether or not those
 * bars are currently visible.
 */
package app.adapters;

import android.graphics.Insets;
import android.view.WindowInsets;

public abstract class WindowInsetsHelper {

    public static Insets insetsIgnoringVisibility(WindowInsets insets, int typeMask) {
        return insets.getInsetsIgnoringVisibility(typeMask);
    }
}
