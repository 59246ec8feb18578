/*
 * Holds a BannerCallback and its Banner so that running it later calls the static p1_2.e with
 * both, callback first.
 */
package app.adapters;

import com.chartboost.sdk.ads.Banner;
import com.chartboost.sdk.callbacks.BannerCallback;
import com.chartboost.sdk.impl.p1_2;

public final class BannerCallbackRunnableL implements Runnable {

    public final BannerCallback callback;

    public final Banner banner;

    /**
     * Nothing is checked on construction, so nulls reach p1_2.e as they were passed in.
     */
    public BannerCallbackRunnableL(final BannerCallback callback, final Banner banner) {
        this.callback = callback;
        this.banner = banner;
    }

    @Override
    public final void run() {
        p1_2.e(this.callback, this.banner);
    }
}
