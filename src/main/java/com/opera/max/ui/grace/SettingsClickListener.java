/*
 * Stateless click listener that passes the clicked view to SettingsFragment.handlePremium.
 */
package com.opera.max.ui.grace;

import android.view.View;

public final class SettingsClickListener implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SettingsFragment.handlePremium(view);
    }
}
