/*
 * Listens for system DNS changes and calls LocationDisconnectedCard.validateCard on the card given
 * at construction each time DNS changes.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.vpn.SystemDnsMonitor;

public final class LocationDisconnectedMonitorCallback implements SystemDnsMonitor.DnsChangeListener {
    public final LocationDisconnectedCard card;

    public LocationDisconnectedMonitorCallback(LocationDisconnectedCard card) {
        this.card = card;
    }

    @Override
    public final void onDnsChanged() {
        LocationDisconnectedCard.validateCard(this.card);
    }
}
