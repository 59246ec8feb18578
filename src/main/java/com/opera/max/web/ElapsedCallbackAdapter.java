/*
 * Clear callback that forwards its error value, together with the owning AlertManager, to
 * AlertManager.handleClear.
 */
package com.opera.max.web;

public final class ElapsedCallbackAdapter implements AsyncWebManager.ClearCallback {
    public final AlertManager owner;

    public ElapsedCallbackAdapter(AlertManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onClear(long error) {
        AlertManager.handleClear(owner, error);
    }
}
