/*
 * Counterpart of ToggleClickListener: each click forwards the stored TogglePanel and the clicked
 * view to TogglePanel.handleSecondaryClick instead of handlePrimaryClick.
 */
package com.opera.max.ui.grace;

import android.view.View;

public final class ToggleSecondaryClickListener implements View.OnClickListener {
    public final TogglePanel panel;

    public ToggleSecondaryClickListener(TogglePanel togglePanel) {
        this.panel = togglePanel;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        TogglePanel.handleSecondaryClick(this.panel, view);
    }
}
