package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.opera.max.ads.AdManager;
import com.opera.max.ads.NativeAd;

/**
 * One card of the ad carousel: shows an ad of the source it is bound to, takes the next ad when
 * the source's ads change and tells the carousel when it becomes ready or not, and when the user
 * touches it.
 */
public class CarouselAd extends NativeAdFrame {
    public interface Callback {
        void onInteraction();

        void onChanged(boolean ready);
    }

    private final AdManager.AdListener adListener = new CarouselAdListener(this);
    private AdManager manager;
    private Callback callback;
    private Object host;

    public CarouselAd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void handleAdsChanged(CarouselAd card) {
        card.refresh();
    }

    void bind(AdManager manager) {
        this.manager = manager;
        refresh();
    }

    boolean isReady() {
        return getAd() != null;
    }

    /**
     * The card that holds the carousel; kept while the carousel is shown.
     */
    void setHost(Object host) {
        this.host = host;
    }

    void setCallback(Callback callback) {
        this.callback = callback;
    }

    void onResume() {
        if (manager != null) {
            manager.addListener(adListener);
            refresh();
        }
    }

    void onPause() {
        if (manager != null) {
            manager.removeListener(adListener);
        }
    }

    void onDestroy() {
        onPause();
        dropAd();
        callback = null;
        host = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && callback != null) {
            callback.onInteraction();
        }
        return false;
    }

    /**
     * An ad that has not expired stays; otherwise the next ad of the source takes its place. The
     * callback hears of a change of readiness only.
     */
    private void refresh() {
        if (manager == null || (getAd() != null && !getAd().isExpired())) {
            return;
        }
        boolean wasReady = isReady();
        dropAd();
        NativeAd next = manager.takeAd(0);
        if (next != null) {
            showAd(next, 0, null);
        }
        if (wasReady != isReady() && callback != null) {
            callback.onChanged(isReady());
        }
    }
}
