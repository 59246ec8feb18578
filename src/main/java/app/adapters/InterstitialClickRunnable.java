/*
 * Holds an InterstitialCallback and its Interstitial so that running it later passes both to the
 * static t7.c; the other Interstitial runnables call t7.b and t7.a instead.
 */
package app.adapters;

import com.chartboost.sdk.ads.Interstitial;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.impl.t7;

public final class InterstitialClickRunnable implements Runnable {

    public final InterstitialCallback callback;

    public final Interstitial interstitial;

    public InterstitialClickRunnable(final InterstitialCallback callback, final Interstitial interstitial) {
        this.callback = callback;
        this.interstitial = interstitial;
    }

    @Override
    public final void run() {
        t7.c(this.callback, this.interstitial);
    }
}
