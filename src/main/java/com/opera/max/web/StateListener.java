package com.opera.max.web;

/**
 * On each config change, has the owner refresh its unsupported ids.
 */
public final class StateListener implements ConfigLoader.Events.ChangeListener {
    public final AppWebRestrictions owner;

    public StateListener(AppWebRestrictions instance) {
        owner = instance;
    }

    @Override
    public final void onChanged() {
        AppWebRestrictions.refreshUnsupportedIds(owner);
    }
}
