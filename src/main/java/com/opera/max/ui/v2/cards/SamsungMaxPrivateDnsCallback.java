/*
 * DnsManager listener that, on each onServersChanged, calls refreshOnSettingsChanged for the card
 * wrapper given at construction, so server list changes redraw it.
 */
package com.opera.max.ui.v2.cards;

import app.dns.DnsManager;

public final class SamsungMaxPrivateDnsCallback implements DnsManager.DnsChangeListener {
    public final SamsungMaxPrivateDnsCardWrapper card;

    public SamsungMaxPrivateDnsCallback(SamsungMaxPrivateDnsCardWrapper cardWrapper) {
        this.card = cardWrapper;
    }

    @Override
    public final void onServersChanged() {
        SamsungMaxPrivateDnsCardWrapper.refreshOnSettingsChanged(card);
    }
}
