/*
 * Holds an InterstitialCallback and its Interstitial so that running it later passes both to the
 * static t7.b; the other Interstitial runnables call t7.c and t7.a instead.
 */
package app.adapters;

import com.chartboost.sdk.ads.Interstitial;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.impl.t7;

public final class InterstitialDismissRunnable implements Runnable {

    public final InterstitialCallback callback;

    public final Interstitial interstitial;

    public InterstitialDismissRunnable(final InterstitialCallback callback, final Interstitial interstitial) {
        this.callback = callback;
        this.interstitial = interstitial;
    }

    @Override
    public final void run() {
        t7.b(this.callback, this.interstitial);
    }
}
