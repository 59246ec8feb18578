/*
 * Holds a BannerCallback and its Banner so that running it later calls the static p1_2.c with
 * both, callback first.
 */
package app.adapters;

import com.chartboost.sdk.ads.Banner;
import com.chartboost.sdk.callbacks.BannerCallback;
import com.chartboost.sdk.impl.p1_2;

public final class BannerCallbackRunnableJ implements Runnable {

    public final BannerCallback callback;

    public final Banner banner;

    /**
     * Neither argument is checked; both are kept exactly as given until run().
     */
    public BannerCallbackRunnableJ(final BannerCallback callback, final Banner banner) {
        this.callback = callback;
        this.banner = banner;
    }

    @Override
    public final void run() {
        p1_2.c(this.callback, this.banner);
    }
}
