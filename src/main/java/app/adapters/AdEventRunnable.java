/*
 * Packages an Ad, a c_2 and two strings so that a later run() passes all four, in constructor
 * order, to the static c_2.a on whatever thread runs it.
 */
package app.adapters;

import com.chartboost.sdk.ads.Ad;
import com.chartboost.sdk.impl.c_2;

public final class AdEventRunnable implements Runnable {

    public final Ad ad;

    public final c_2 target;

    public final String first;

    public final String second;

    /**
     * No argument is checked here, so a null is stored and later reaches c_2.a unchanged.
     */
    public AdEventRunnable(final Ad ad, final c_2 target, final String first, final String second) {
        this.ad = ad;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        c_2.a(this.ad, this.target, this.first, this.second);
    }
}
