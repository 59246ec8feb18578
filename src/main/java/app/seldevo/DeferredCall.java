/*
 * Runnable holding a plan key and an event code; running it forwards both to
 * VpnManager.forwardDeviceEvent.
 */
package app.seldevo;

public final class DeferredCall implements Runnable {
    public final PlanKey key;
    public final int event;

    public DeferredCall(PlanKey key, int event) {
        this.key = key;
        this.event = event;
    }

    @Override
    public final void run() {
        VpnManager.forwardDeviceEvent(this.key, this.event);
    }
}
