/*
 * Passes each DnsManager server change on to DnsProviderCardSmall.onDnsChanged for the one card
 * held in target.
 */
package com.opera.max.ui.v2.cards;

import app.dns.DnsManager;

public final class DnsProviderCardSmallListener implements DnsManager.DnsChangeListener {
    public final DnsProviderCardSmall target;

    public DnsProviderCardSmallListener(DnsProviderCardSmall dnsProviderCardSmall) {
        this.target = dnsProviderCardSmall;
    }

    @Override
    public final void onServersChanged() {
        DnsProviderCardSmall.onDnsChanged(target);
    }
}
