/*
 * Stateless insets listener that hands each view and its WindowInsets to UiUtils.applyWindowInsets
 * and returns that method's result.
 */
package app.ui.listeners;

import android.view.View;
import android.view.WindowInsets;

import com.opera.max.ui.dashboard.UiUtils;

public final class WindowInsetsForwarder implements View.OnApplyWindowInsetsListener {

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        return UiUtils.applyWindowInsets(view, insets);
    }
}
