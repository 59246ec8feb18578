/*
 * Ties one DnsIncompatibleCardSmall to client configuration changes: each onConfigChanged call is
 * forwarded as DnsIncompatibleCardSmall.onNetworkChanged for the held card.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.util.ClientConfiguration;

public final class DnsIncompatibleSmallConfigListener implements ClientConfiguration.ConfigListener {
    public final DnsIncompatibleCardSmall card;

    public DnsIncompatibleSmallConfigListener(DnsIncompatibleCardSmall link) {
        this.card = link;
    }

    @Override
    public final void onConfigChanged() {
        DnsIncompatibleCardSmall.onNetworkChanged(this.card);
    }
}
