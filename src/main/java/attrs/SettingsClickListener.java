/*
 * Forwards each click, with the clicked view, to SavingsFragment.onSettingsClick for the fragment
 * given at construction.
 */
package attrs;

import android.view.View;

import com.opera.max.webview.SavingsFragment;

public final class SettingsClickListener implements View.OnClickListener {
    private final SavingsFragment fragment;

    public SettingsClickListener(SavingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        SavingsFragment.onSettingsClick(fragment, view);
    }
}
