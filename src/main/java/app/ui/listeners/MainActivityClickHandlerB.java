/*
 * Implements VpnStateController.StateListener. Each onStateChanged call passes the activity held
 * since construction to MainActivity.handleStateChange.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.MainActivity;

public final class MainActivityClickHandlerB implements com.opera.max.web.VpnStateController.StateListener {
    public final MainActivity mainActivity;

    public MainActivityClickHandlerB(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final void onStateChanged() {
        MainActivity.handleStateChange(mainActivity);
    }
}
