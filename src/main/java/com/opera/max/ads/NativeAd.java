/*
 * Contract for a native ad: callers check whether it is loaded, expired or ready, create a view
 * under a parent for a resource id, bind a view with a listener for load and click events, unbind
 * it and release the ad with destroy.
 */
package com.opera.max.ads;

import android.view.View;
import android.view.ViewGroup;

public interface NativeAd {

    interface NativeAdListener {

        void onAdLoaded(NativeAd nativeAd);

        void onClicked(NativeAd nativeAd);
    }

    boolean isLoaded();

    boolean isExpired();

    boolean isReady();

    long getExpiryTime();

    AdConfig.AdPlacement getAdInfo();

    View createView(ViewGroup parent, int resId);

    void registerView(View itemView, NativeAdListener listener);

    void unregisterView(View itemView);

    void destroy();
}
