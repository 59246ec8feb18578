/*
 * Passes each dialog click to GoogleNativeAd.onChoiceClick, together with the clicked index and
 * the native ad and choice model fixed at construction.
 */
package com.opera.max.ads.google;

import android.content.DialogInterface;

public final class OptionDialogClickListener implements DialogInterface.OnClickListener {
    public final GoogleNativeAd.ChoiceModel choice;

    public final GoogleNativeAd nativeAd;

    public OptionDialogClickListener(GoogleNativeAd nativeAd, GoogleNativeAd.ChoiceModel choice) {
        this.nativeAd = nativeAd;
        this.choice = choice;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GoogleNativeAd.onChoiceClick(nativeAd, choice, dialog, which);
    }
}
