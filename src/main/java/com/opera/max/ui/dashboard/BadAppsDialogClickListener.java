/*
 * Click listener holding one BadAppsToBlockDialog.BlockedAppsAdapter; toggleSelection receives
 * only the clicked view, so it must work out from that view which entry to toggle.
 */
package com.opera.max.ui.dashboard;

import android.view.View;

/**
 * Forwards item clicks to BlockedAppsAdapter.toggleSelection of the captured adapter.
 */
public final class BadAppsDialogClickListener implements View.OnClickListener {
    public final BadAppsToBlockDialog.BlockedAppsAdapter adapter;

    public BadAppsDialogClickListener(BadAppsToBlockDialog.BlockedAppsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.adapter.toggleSelection(view);
    }
}
