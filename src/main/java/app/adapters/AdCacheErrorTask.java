/*
 * Bundles an ad, its callback, a location string, a CacheError and a d_2 owner into a Runnable, so
 * a later run() can hand all five to static d_2.a.
 */
package app.adapters;

import com.chartboost.sdk.ads.Ad;
import com.chartboost.sdk.callbacks.AdCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.impl.d_2;

public final class AdCacheErrorTask implements Runnable {
    public final d_2 owner;
    public final Ad ad;
    public final AdCallback callback;
    public final String location;
    public final CacheError error;

    public AdCacheErrorTask(Ad ad, AdCallback callback, String location, CacheError error, d_2 owner) {
        this.ad = ad;
        this.callback = callback;
        this.location = location;
        this.error = error;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // The CacheError type of the fourth argument decides which d_2.a overload is called.
        // AdClickErrorTask and AdShowErrorTask call the same name with their own error types.
        d_2.a(this.ad, this.callback, this.location, this.error, this.owner);
    }
}
