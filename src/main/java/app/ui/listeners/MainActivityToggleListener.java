/*
 * Answers ToggleButton toggle checks by delegating to MainActivity.handleToggle with the stored
 * activity, and returns that boolean result to the button unchanged.
 */
package app.ui.listeners;

import com.opera.max.ui.grace.ToggleButton;
import com.opera.max.ui.dashboard.MainActivity;

public final class MainActivityToggleListener implements ToggleButton.ToggleCheckListener {

    public final MainActivity activity;

    public MainActivityToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onToggle(ToggleButton button) {
        return MainActivity.handleToggle(activity, button);
    }
}
