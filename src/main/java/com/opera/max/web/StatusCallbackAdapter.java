/*
 * Result callback that forwards the success flag and error text, together with the owning
 * AlertManager, to AlertManager.handleResult.
 */
package com.opera.max.web;

public final class StatusCallbackAdapter implements AsyncWebManager.ResultCallback {
    public final AlertManager owner;

    public StatusCallbackAdapter(AlertManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(boolean succeeded, String error) {
        AlertManager.handleResult(owner, succeeded, error);
    }
}
