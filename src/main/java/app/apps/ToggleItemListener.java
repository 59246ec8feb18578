package app.apps;

import com.opera.max.ui.grace.ToggleButton;

/**
 * The toggle listener installed on each per-app item. Mirrors {@link ToggleHeaderListener}:
 * it forwards to {@link AppUsageAdapter.AppItemHolder} and returns whether the toggle was applied.
 */
public final class ToggleItemListener implements ToggleButton.ToggleCheckListener {
    public final AppUsageAdapter.AppItemHolder holder;

    public ToggleItemListener(AppUsageAdapter.AppItemHolder holder) {
        this.holder = holder;
    }

    @Override
    public final boolean onToggle(ToggleButton button) {
        // False when the button carries no app tag or setItemSelected refuses the change; lists
        // and header are then left untouched.
        return AppUsageAdapter.AppItemHolder.accessOnToggle(holder, button);
    }
}
