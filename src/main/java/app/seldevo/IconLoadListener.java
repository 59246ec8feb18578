/*
 * Timer callback that, on timeout, passes its owning PaymentsManager to
 * PaymentsManager.resetSettings.
 */
package app.seldevo;

import com.opera.max.util.TimerFactory;

public final class IconLoadListener implements TimerFactory.TimerCallback {
    public final PaymentsManager owner;

    public IconLoadListener(PaymentsManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onTimeout() {
        PaymentsManager.resetSettings(owner);
    }
}
