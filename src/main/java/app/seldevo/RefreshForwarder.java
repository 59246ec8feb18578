/*
 * Timer callback that calls refreshIfActive on its stored PaymentsManager each time the timer
 * fires.
 */
package app.seldevo;

import com.opera.max.util.TimerFactory;

public final class RefreshForwarder implements TimerFactory.TimerCallback {
    public final PaymentsManager manager;

    public RefreshForwarder(PaymentsManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onTimeout() {
        manager.refreshIfActive();
    }
}
