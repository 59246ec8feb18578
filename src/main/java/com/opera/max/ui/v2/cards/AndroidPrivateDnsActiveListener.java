/*
 * DNS change listener bound to one AndroidPrivateDnsActiveCard; each onDnsChanged callback is
 * forwarded to the static refreshOnDnsChange with that card as argument.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.vpn.SystemDnsMonitor;

public final class AndroidPrivateDnsActiveListener implements SystemDnsMonitor.DnsChangeListener {
    public final AndroidPrivateDnsActiveCard card;

    public AndroidPrivateDnsActiveListener(AndroidPrivateDnsActiveCard androidPrivateDnsActiveCard) {
        this.card = androidPrivateDnsActiveCard;
    }

    @Override
    public final void onDnsChanged() {
        AndroidPrivateDnsActiveCard.refreshOnDnsChange(this.card);
    }
}
