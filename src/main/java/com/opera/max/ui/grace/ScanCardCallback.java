/*
 * VPN state listener for a ScanCard: each onStateChanged call passes the card to
 * ScanCard.refreshIconTint, so the icon tint follows VPN state notifications.
 */
package com.opera.max.ui.grace;

import com.opera.max.web.VpnStateController;

public final class ScanCardCallback implements VpnStateController.StateListener {
    public final ScanCard scanCard;

    public ScanCardCallback(ScanCard scanCard) {
        this.scanCard = scanCard;
    }

    @Override // com.opera.max.web.VpnStateController.StateListener
    public final void onStateChanged() {
        ScanCard.refreshIconTint(this.scanCard);
    }
}
