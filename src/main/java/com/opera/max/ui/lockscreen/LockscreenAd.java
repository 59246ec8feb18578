package com.opera.max.ui.lockscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.opera.max.ads.AdManager;
import com.opera.max.ads.NativeAd;

/**
 * Shows one ad of the source named by its tag (an AdManager.AdSource name) while resumed, and
 * tells its callback when it starts or stops showing one.
 */
public class LockscreenAd extends FrameLayout {
    interface AdChangeCallback {
        void onAdShown(boolean animate);

        void onAdHidden(boolean animate);
    }

    private AdChangeCallback callback;
    private Object owner;
    private NativeAd ad;
    private View adView;

    private final AdManager.AdListener adListener = new AdManager.AdListener() {
        @Override
        public void onAdsChanged() {
            refresh();
        }
    };

    public LockscreenAd(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private AdManager getManager() {
        return AdManager.getInstance(AdManager.AdSource.valueOf(String.valueOf(getTag())));
    }

    void setAdChangeCallback(AdChangeCallback callback) {
        this.callback = callback;
    }

    /**
     * The holder of this view, kept while the view is bound.
     */
    void setOwner(Object owner) {
        this.owner = owner;
    }

    boolean hasAd() {
        return ad != null;
    }

    void onResume() {
        getManager().addListener(adListener);
        refresh();
    }

    void onPause() {
        getManager().removeListener(adListener);
    }

    void onDestroy() {
        if (dropAd() && callback != null) {
            callback.onAdHidden(false);
        }
        owner = null;
    }

    /**
     * An expired ad is replaced by the next one, or dropped when there is none.
     */
    private void refresh() {
        if (ad != null && !ad.isExpired()) {
            return;
        }
        NativeAd next = getManager().takeAd(0);
        boolean dropped = dropAd();
        if (next != null) {
            ad = next;
            adView = next.createView(this, 0);
            addView(adView);
            next.registerView(adView, null);
            if (callback != null) {
                callback.onAdShown(true);
            }
        } else if (dropped && callback != null) {
            callback.onAdHidden(true);
        }
    }

    private boolean dropAd() {
        if (ad == null) {
            return false;
        }
        ad.unregisterView(adView);
        ad.destroy();
        removeView(adView);
        ad = null;
        adView = null;
        return true;
    }
}
