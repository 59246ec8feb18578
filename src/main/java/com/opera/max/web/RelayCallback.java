/*
 * Relays each WebAppSelection change to AppWebRestrictions.onPrivacyChanged for the owner given at
 * construction.
 */
package com.opera.max.web;

public final class RelayCallback implements WebAppSelection.SelectionListener {
    public final AppWebRestrictions owner;

    public RelayCallback(AppWebRestrictions owner) {
        this.owner = owner;
    }

    @Override
    public final void onSelectionChanged() {
        AppWebRestrictions.onPrivacyChanged(owner);
    }
}
