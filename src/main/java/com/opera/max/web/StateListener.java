/*
 * Forwards each config change from ConfigLoader to AppWebRestrictions.refreshUnsupportedIds for
 * the owning instance.
 */
package com.opera.max.web;

import rules.ConfigLoader;

public final class StateListener implements ConfigLoader.ConfigListener {
    public final AppWebRestrictions owner;

    public StateListener(AppWebRestrictions instance) {
        owner = instance;
    }

    @Override
    public final void onConfigChanged() {
        AppWebRestrictions.refreshUnsupportedIds(owner);
    }
}
