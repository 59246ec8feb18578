package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.max.ads.NativeAd;

/**
 * Frame holding one native ad, in the large layout, outside the card lists (the web app splash).
 * It tells its listener when the ad is displayed and when it is clicked.
 */
public class AdContainer extends NativeAdFrame implements NativeAd.NativeAdListener {
    /** The ad's layout type: 2 is the large one. */
    private static final int TYPE_LARGE = 2;

    /**
     * remainingCount is the number of ads left to show after this one; a container of one ad has
     * none.
     */
    public interface AdEventListener {
        void onAdDisplayed(AdContainer adContainer, NativeAd nativeAd, int remainingCount);

        void onAdClicked(AdContainer adContainer, NativeAd nativeAd, int remainingCount);
    }

    private AdEventListener eventListener;

    public AdContainer(Context context) {
        super(context);
    }

    public AdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdEventListener(AdEventListener listener) {
        eventListener = listener;
    }

    /**
     * While reserving, the frame keeps at least its present height, so taking the ad out does not
     * move the views below it.
     */
    public void setReserveSpace(boolean reserve) {
        setMinimumHeight(reserve ? getHeight() : 0);
    }

    /**
     * Replaces the shown ad; null only takes the old one out. The old ad is released.
     */
    public void setAd(NativeAd nativeAd) {
        dropAd();
        if (nativeAd != null) {
            showAd(nativeAd, TYPE_LARGE, this);
        }
    }

    /** The ad network reports the impression through onAdLoaded once the view is bound. */
    @Override
    public void onAdLoaded(NativeAd nativeAd) {
        if (eventListener != null) {
            eventListener.onAdDisplayed(this, nativeAd, 0);
        }
    }

    /** The ad network reports a click through onClicked. */
    @Override
    public void onClicked(NativeAd nativeAd) {
        if (eventListener != null) {
            eventListener.onAdClicked(this, nativeAd, 0);
        }
    }
}
