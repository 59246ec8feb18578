/*
 * Relays a ClientConfiguration change by passing the CountryManager given at construction to the
 * static CountryManager.notifyConfigUpdated.
 */
package com.opera.max.web;

import com.opera.max.util.ClientConfiguration;

/*
    Forwards ClientConfiguration changes
    to CountryManager
*/

public final class WebUpdateForwarder implements ClientConfiguration.ConfigListener {
    public final CountryManager target;

    public WebUpdateForwarder(CountryManager target) {
        this.target = target;
    }

    @Override
    public final void onConfigChanged() {
        CountryManager.notifyConfigUpdated(target);
    }
}
