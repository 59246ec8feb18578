/*
 * Forwards each screen-state change from CardDismissStore to
 * AppWebRestrictions.refreshRestrictedIds for the owner it holds.
 */
package com.opera.max.web;

public final class CallbackAdapter implements CardDismissStore.ScreenStateListener {
    public final AppWebRestrictions owner;

    public CallbackAdapter(AppWebRestrictions instance) {
        owner = instance;
    }

    @Override
    public final void onStateChanged() {
        AppWebRestrictions.refreshRestrictedIds(owner);
    }
}
