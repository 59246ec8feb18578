/*
 * Timer callback that forwards each timeout to VpnManager.RefreshTimer.onTimerFire for the timer
 * it was built with.
 */
package app.seldevo;

import com.opera.max.util.TimerFactory;

public final class PlanCallback implements TimerFactory.TimerCallback {
    public final VpnManager.RefreshTimer target;
    public PlanCallback(VpnManager.RefreshTimer r) { this.target = r; }
    @Override
    public final void onTimeout() { VpnManager.RefreshTimer.onTimerFire(this.target); }
}
