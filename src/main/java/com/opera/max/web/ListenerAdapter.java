/*
 * Plan listener that resyncs its owner WebAppSelection's active state whenever the plan changes.
 */
package com.opera.max.web;

public final class ListenerAdapter implements PlanManager.PlanListener {
    public final WebAppSelection owner;

    public ListenerAdapter(WebAppSelection owner) {
        this.owner = owner;
    }

    @Override
    public final void onPlanChanged() {
        WebAppSelection.syncActiveState(owner);
    }
}
