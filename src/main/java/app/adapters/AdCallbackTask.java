/*
 * Captures an ad, its callback, a location string and a d_2 owner, so that a later run() passes
 * them to static d_2.a.
 */
package app.adapters;

import com.chartboost.sdk.ads.Ad;
import com.chartboost.sdk.callbacks.AdCallback;
import com.chartboost.sdk.impl.d_2;

public final class AdCallbackTask implements Runnable {
    public final d_2 owner;
    public final Ad ad;
    public final AdCallback callback;
    public final String location;

    public AdCallbackTask(Ad ad, AdCallback callback, String location, d_2 owner) {
        this.ad = ad;
        this.callback = callback;
        this.location = location;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // AdEventTask has the same four fields in the same order but calls d_2.b, so the two tasks
        // differ only in their target.
        d_2.a(this.ad, this.callback, this.location, this.owner);
    }
}
