/*
 * Forwards each view click to VpnFragment.onRowClicked, passing the fragment fixed at construction
 * and the clicked view.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.VpnFragment;

public final class SettingsToggleListener implements View.OnClickListener {
    public final VpnFragment owner;

    public SettingsToggleListener(VpnFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        VpnFragment.onRowClicked(owner, view);
    }
}
