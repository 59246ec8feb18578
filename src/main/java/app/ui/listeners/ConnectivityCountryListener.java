/*
 * Country changes from CountryManager trigger VpnFragment.onConnectionChanged for the held
 * fragment; the listener keeps no state beyond that reference.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.VpnFragment;
import com.opera.max.web.CountryManager;

public final class ConnectivityCountryListener implements CountryManager.CountryListener {
    public final VpnFragment owner;

    public ConnectivityCountryListener(VpnFragment instance) {
        owner = instance;
    }

    @Override
    public final void onCountryChanged() {
        VpnFragment.onConnectionChanged(owner);
    }
}
