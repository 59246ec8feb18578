/*
 * Passes each view click to GoogleNativeAd.showChoicesFor with the ad, view and choice model fixed
 * at construction; the stored view and the clicked view are passed separately.
 */
package com.opera.max.ads.google;

import android.view.View;

public final class ViewClickListener implements View.OnClickListener {
    public final View view;

    public final GoogleNativeAd nativeAd;

    public final GoogleNativeAd.ChoiceModel choice;

    public ViewClickListener(GoogleNativeAd nativeAd, View view, GoogleNativeAd.ChoiceModel choice) {
        this.nativeAd = nativeAd;
        this.view = view;
        this.choice = choice;
    }

    @Override
    public final void onClick(View v) {
        GoogleNativeAd.showChoicesFor(nativeAd, view, choice, v);
    }
}
