/*
 * Relays a VpnManager plan change by passing the CountryManager given at construction to the
 * static CountryManager.notifyCountryInfoChanged.
 */
package com.opera.max.web;

import app.seldevo.VpnManager;

/*
    Forwards VpnManager plan changes
    to CountryManager
*/

public final class WebCompletionForwarder implements VpnManager.PlanListener {
    public final CountryManager target;

    public WebCompletionForwarder(CountryManager target) {
        this.target = target;
    }

    @Override
    public final void onPlanChanged() {
        CountryManager.notifyCountryInfoChanged(target);
    }
}
