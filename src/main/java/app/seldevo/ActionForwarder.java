/*
 * Timer callback that, on each timeout, passes its stored PaymentsManager to the static
 * PaymentsManager.resume.
 */
package app.seldevo;

import com.opera.max.util.TimerFactory;

public final class ActionForwarder implements TimerFactory.TimerCallback {
    public final PaymentsManager manager;

    public ActionForwarder(PaymentsManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onTimeout() {
        PaymentsManager.resume(manager);
    }
}
