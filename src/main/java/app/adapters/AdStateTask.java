/*
 * Holds a callback, an ad and a location string, and when run hands them to static d_2.a in that
 * order. Unlike the other ad tasks it keeps no d_2 owner.
 */
package app.adapters;

import com.chartboost.sdk.ads.Ad;
import com.chartboost.sdk.callbacks.AdCallback;
import com.chartboost.sdk.impl.d_2;

public final class AdStateTask implements Runnable {
    public final AdCallback callback;
    public final Ad ad;
    public final String location;

    public AdStateTask(AdCallback callback, Ad ad, String location) {
        this.callback = callback;
        this.ad = ad;
        this.location = location;
    }

    @Override
    public final void run() {
        d_2.a(this.callback, this.ad, this.location);
    }
}
