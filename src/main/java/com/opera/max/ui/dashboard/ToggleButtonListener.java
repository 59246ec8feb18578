/*
 * ToggleCheckListener bound to one VpnFragment location row holder; each toggle passes the holder
 * and the ToggleButton to the static LocationViewHolder.onToggleClicked and returns its boolean as
 * the toggle's answer.
 */
package com.opera.max.ui.dashboard;

import com.opera.max.ui.grace.ToggleButton;

public final class ToggleButtonListener implements ToggleButton.ToggleCheckListener {
    public final VpnFragment.LocationAdapter.LocationViewHolder holder;

    public ToggleButtonListener(VpnFragment.LocationAdapter.LocationViewHolder locationViewHolder) {
        this.holder = locationViewHolder;
    }

    @Override // com.opera.max.ui.grace.ToggleButton.ToggleCheckListener
    public final boolean onToggle(ToggleButton toggleButton) {
        return VpnFragment.LocationAdapter.LocationViewHolder.onToggleClicked(this.holder, toggleButton);
    }
}
