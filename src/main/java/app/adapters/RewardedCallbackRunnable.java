/*
 * Holds a RewardedCallback and its Rewarded so that running it later passes both, callback first,
 * to the static ha.c; neither argument is checked.
 */
package app.adapters;

import com.chartboost.sdk.ads.Rewarded;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.impl.ha;

public final class RewardedCallbackRunnable implements Runnable {

    public final RewardedCallback callback;

    public final Rewarded rewarded;

    public RewardedCallbackRunnable(final RewardedCallback callback, final Rewarded rewarded) {
        this.callback = callback;
        this.rewarded = rewarded;
    }

    @Override
    public final void run() {
        ha.c(this.callback, this.rewarded);
    }
}
