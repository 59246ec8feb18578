/*
 * Forwards each click to SavingsFragment.onToggleClick with the fragment and the enabled flag
 * fixed at construction, so one instance always sends the same flag value.
 */
package attrs;

import android.view.View;

import com.opera.max.webview.SavingsFragment;

public final class ToggleClickListener implements View.OnClickListener {
    private final SavingsFragment fragment;
    private final boolean enabled;

    public ToggleClickListener(SavingsFragment fragment, boolean enabled) {
        this.fragment = fragment;
        this.enabled = enabled;
    }

    @Override
    public void onClick(View view) {
        SavingsFragment.onToggleClick(fragment, enabled, view);
    }
}
