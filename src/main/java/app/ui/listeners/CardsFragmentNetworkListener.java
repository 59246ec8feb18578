package app.ui.listeners;

import android.net.NetworkInfo;

import com.opera.max.ui.dashboard.CardsFragment;
import com.opera.max.web.ConnectivityMonitor;

/**
 * Passes each network change, with its NetworkInfo, to CardsFragment.handleNetworkChange for the
 * owner.
 */
public final class CardsFragmentNetworkListener implements ConnectivityMonitor.NetworkListener {
    public final CardsFragment owner;


    public CardsFragmentNetworkListener(CardsFragment instance) {
        owner = instance;
    }
    
    @Override
    public final void onNetworkChanged(NetworkInfo networkInfo) {
        CardsFragment.handleNetworkChange(owner, networkInfo);
    }
}
