/*
 * Bridges a ToggleButton check event to AppListCard.AppAdapter.onToggleChecked, passing the
 * adapter and AppInfo captured at construction plus the button, and returns that call's boolean.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.ui.grace.ToggleButton;
import com.opera.max.web.AppManager;

public final class ToggleStateListener implements ToggleButton.ToggleCheckListener {
    public final AppListCard.AppAdapter handler;
    public final AppManager.AppInfo rule;

    public ToggleStateListener(AppListCard.AppAdapter h, AppManager.AppInfo r) {
        handler = h;
        rule = r;
    }

    @Override
    public final boolean onToggle(ToggleButton toggleButton) {
        return AppListCard.AppAdapter.onToggleChecked(handler, rule, toggleButton);
    }
}
