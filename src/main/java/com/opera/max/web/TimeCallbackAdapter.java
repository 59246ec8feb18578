/*
 * Set callback that forwards its error value, together with the owning AlertManager, to
 * AlertManager.handleSet.
 */
package com.opera.max.web;

public final class TimeCallbackAdapter implements AsyncWebManager.SetCallback {
    public final AlertManager owner;

    public TimeCallbackAdapter(AlertManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onSet(long error) {
        AlertManager.handleSet(owner, error);
    }
}
