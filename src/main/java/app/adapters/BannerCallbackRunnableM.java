/*
 * Holds a BannerCallback and its Banner so that running it later calls the static p1_2.a with
 * both, callback first.
 */
package app.adapters;

import com.chartboost.sdk.ads.Banner;
import com.chartboost.sdk.callbacks.BannerCallback;
import com.chartboost.sdk.impl.p1_2;

public final class BannerCallbackRunnableM implements Runnable {

    public final BannerCallback callback;

    public final Banner banner;

    /**
     * The two fields are final, so one instance always forwards the same callback and banner.
     */
    public BannerCallbackRunnableM(final BannerCallback callback, final Banner banner) {
        this.callback = callback;
        this.banner = banner;
    }

    @Override
    public final void run() {
        p1_2.a(this.callback, this.banner);
    }
}
