/*
 * Passes each dialog click, with the choice model fixed at construction, to
 * GoogleNativeAd.setChoiceIndexFor.
 */
package com.opera.max.ads.google;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final GoogleNativeAd.ChoiceModel choice;

    public DialogClickListener(GoogleNativeAd.ChoiceModel choice) {
        this.choice = choice;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        GoogleNativeAd.setChoiceIndexFor(choice, dialog, which);
    }
}
