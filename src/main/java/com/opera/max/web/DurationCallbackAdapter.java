/*
 * Delete callback that forwards its error value, together with the owning AlertManager, to
 * AlertManager.handleDelete.
 */
package com.opera.max.web;

public final class DurationCallbackAdapter implements AsyncWebManager.DeleteCallback {
    public final AlertManager owner;

    public DurationCallbackAdapter(AlertManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onDelete(long error) {
        AlertManager.handleDelete(owner, error);
    }
}
