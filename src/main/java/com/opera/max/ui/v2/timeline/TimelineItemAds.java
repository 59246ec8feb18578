package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.opera.max.ads.NativeAd;

/**
 * Holds the view of the native ad that TimelineAdScheduler put into the timeline.
 */
public class TimelineItemAds extends FrameLayout {
    private NativeAd ad;
    private View adView;

    public TimelineItemAds(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The ad's view is made again only when another ad is bound; the old one is unregistered
     * first. The ad takes the plain card theme (1). position is the ad's index across the whole
     * timeline.
     */
    public void bind(TimelineBuilder.AdSegment segment, int position) {
        NativeAd newAd = segment.getAd();
        if (newAd == ad) {
            return;
        }
        if (ad != null && adView != null) {
            ad.unregisterView(adView);
        }
        removeAllViews();
        ad = newAd;
        adView = null;
        if (ad != null) {
            adView = ad.createView(this, 1);
            if (adView != null) {
                addView(adView);
                ad.registerView(adView, null);
            }
        }
    }
}
