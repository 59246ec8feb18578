package app.apps;

import com.opera.max.ui.grace.ToggleButton;

/**
 * The toggle listener installed on the "toggle all" header. Routes the toggle back to
 * {@link AppUsageAdapter.ToggleHeaderHolder} and returns whether the toggle was applied.
 */
public final class ToggleHeaderListener implements ToggleButton.ToggleCheckListener {
    public final AppUsageAdapter.ToggleHeaderHolder holder;

    public ToggleHeaderListener(AppUsageAdapter.ToggleHeaderHolder holder) {
        this.holder = holder;
    }

    @Override
    public final boolean onToggle(ToggleButton button) {
        // False when confirmToggle refuses; otherwise the result of toggleAll, which the base
        // adapter always returns as true.
        return AppUsageAdapter.ToggleHeaderHolder.accessOnToggle(holder, button);
    }
}
