/*
 * Stateless click listener forwarding the clicked view to SettingsFragment.handleSupportClick; it
 * keeps no fields.
 */
package com.opera.max.ui.grace;

import android.view.View;

public final class SettingsInfoClickListener implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        SettingsFragment.handleSupportClick(view);
    }
}
