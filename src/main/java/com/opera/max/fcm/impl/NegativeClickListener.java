/*
 * Handles the popup's second button: the click goes through FcmPopup.onNegativeClick to open
 * action2Url or operaMaxUri2 from the data captured when the dialog was built.
 */
package com.opera.max.fcm.impl;

import android.content.DialogInterface;

public final class NegativeClickListener implements DialogInterface.OnClickListener {
    public final FcmPopup popup;
    public final FcmPopup.FcmPopupData data;

    public NegativeClickListener(final FcmPopup popup,
                                 final FcmPopup.FcmPopupData data) {
        this.popup = popup;
        this.data = data;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        FcmPopup.onNegativeClick(popup, data, dialog, which);
    }
}
