/*
 * Row click listener bound to one ToggleButton; a click on the row view passes that button and the
 * clicked view to ChargeScreenSettingsActivity.onToggleRowClick.
 */
package com.opera.max.ui.grace;

import android.view.View;

public final class ChargeScreenToggleClickListener implements View.OnClickListener {
    public final ToggleButton toggleButton;

    public ChargeScreenToggleClickListener(ToggleButton toggleButton) {
        this.toggleButton = toggleButton;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ChargeScreenSettingsActivity.onToggleRowClick(this.toggleButton, view);
    }
}
