package app.ui.listeners;

import com.opera.max.ui.dashboard.CardsFragment;
import com.opera.max.web.VpnStateController;

/**
 * VPN state changes call handleEvent on the owning cards fragment.
 */
public final class ConnectivityStateListener implements VpnStateController.StateListener {
    public final CardsFragment owner;

    public ConnectivityStateListener(CardsFragment instance) {
        owner = instance;
    }
    
    @Override
    public final void onStateChanged() {
        CardsFragment.handleEvent(owner);
    }
}
