/*
 * Click listener bound to a TogglePanel; each click passes the panel and the clicked view to
 * TogglePanel.handlePrimaryClick.
 */
package com.opera.max.ui.grace;

import android.view.View;

public final class ToggleClickListener implements View.OnClickListener {
    public final TogglePanel panel;

    public ToggleClickListener(TogglePanel togglePanel) {
        this.panel = togglePanel;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        TogglePanel.handlePrimaryClick(this.panel, view);
    }
}
