/*
 * Implements PromoStateStore.Callback by invoking the static PromoTrigger.fire with the trigger
 * supplied at construction whenever run is called.
 */
package app.ui.listeners;

import com.opera.max.ui.dashboard.PromoStateStore;

public final class ToggleCallbackListener implements PromoStateStore.Callback {

    public final PromoStateStore.PromoTrigger owner;

    public ToggleCallbackListener(PromoStateStore.PromoTrigger owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        PromoStateStore.PromoTrigger.fire(owner);
    }
}
