/*
 * Click listener that sends each click to the static LocationViewHolder.handleClick, passing the
 * bound holder and the clicked View.
 */
package com.opera.max.ui.dashboard;

import android.view.View;

public final class ViewClickForwarder implements View.OnClickListener {

    /**
     * Fixed for the whole lifetime of this listener.
     */
    public final VpnFragment.LocationAdapter.LocationViewHolder target;

    public ViewClickForwarder(VpnFragment.LocationAdapter.LocationViewHolder target) {

        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        VpnFragment.LocationAdapter.LocationViewHolder.handleClick(this.target, view);
    }
}
