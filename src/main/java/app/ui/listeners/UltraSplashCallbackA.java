/*
 * VPN monitor listener that calls UltraAppSplashActivity.runCheckVpnProhibited on each VPN state
 * change, passing the splash activity captured at construction.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.UltraAppSplashActivity;

public final class UltraSplashCallbackA implements com.opera.max.web.VpnMonitor.StateListener {
    public final UltraAppSplashActivity runSplashTask;

    public UltraSplashCallbackA(UltraAppSplashActivity runSplashTask) {
        this.runSplashTask = runSplashTask;
    }

    @Override
    public final void onVpnStateChanged() {
        UltraAppSplashActivity.runCheckVpnProhibited(runSplashTask);
    }
}
