/*
 * Click listener bound to one DnsProviderCardSmall that forwards every click, with its view, to
 * the card's static onCardClick.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class DnsProviderCardClickListener implements View.OnClickListener {
    public final DnsProviderCardSmall card;

    public DnsProviderCardClickListener(DnsProviderCardSmall dnsProviderCardSmall) {
        this.card = dnsProviderCardSmall;
    }

    @Override
    public final void onClick(View view) {
        DnsProviderCardSmall.onCardClick(this.card, view);
    }
}
