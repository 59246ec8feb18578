/*
 * Turns plan-change callbacks into a static state-changed call on the CountryManager given at
 * construction.
 */
package com.opera.max.web;

public final class EventCallback implements PlanManager.PlanListener {
    @Override
    public final void onPlanChanged() {
        CountryManager.notifyStateChanged(powerManager);
    }

    public final CountryManager powerManager;

    public EventCallback(CountryManager manager) {
        powerManager = manager;
    }
}
