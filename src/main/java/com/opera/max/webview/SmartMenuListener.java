/*
 * Menu item listener that dismisses the menu it holds whenever an item is clicked.
 */
package com.opera.max.webview;

import com.opera.max.shared.ui.SmartMenuEx;

public final class SmartMenuListener implements FeatureMenuItem.Listener {
    public final SmartMenuEx menu;

    public SmartMenuListener(SmartMenuEx menu) {
        this.menu = menu;
    }

    @Override
    public final void onClick() {
        this.menu.dismiss();
    }
}
