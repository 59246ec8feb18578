package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.opera.max.ads.NativeAd;

/**
 * Frame that shows one native ad at a time: the ad card, a card of the ad carousel and the
 * splash screens' ad frame keep their ad and its view here.
 */
abstract class NativeAdFrame extends FrameLayout {
    private NativeAd ad;
    private View adView;

    NativeAdFrame(Context context) {
        super(context);
    }

    NativeAdFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAd getAd() {
        return ad;
    }

    /**
     * Shows the ad in the given layout type; the listener, which may be null, hears of its
     * events. Any ad shown before must have been dropped.
     */
    void showAd(NativeAd nativeAd, int type, NativeAd.NativeAdListener listener) {
        ad = nativeAd;
        adView = nativeAd.createView(this, type);
        addView(adView);
        nativeAd.registerView(adView, listener);
    }

    /**
     * Takes the shown ad out and releases it; without one it does nothing.
     */
    void dropAd() {
        if (ad != null) {
            ad.unregisterView(adView);
            ad.destroy();
            removeView(adView);
            ad = null;
            adView = null;
        }
    }
}
