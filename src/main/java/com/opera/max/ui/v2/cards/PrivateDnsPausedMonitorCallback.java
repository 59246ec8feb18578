/*
 * Listens for system DNS changes and calls PrivateDnsPausedWarningCard.refreshCard on the card
 * given at construction each time DNS changes.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.vpn.SystemDnsMonitor;

public final class PrivateDnsPausedMonitorCallback implements SystemDnsMonitor.DnsChangeListener {
    public final PrivateDnsPausedWarningCard card;

    public PrivateDnsPausedMonitorCallback(PrivateDnsPausedWarningCard card) {
        this.card = card;
    }

    @Override
    public final void onDnsChanged() {
        PrivateDnsPausedWarningCard.refreshCard(this.card);
    }
}
