/*
 * Configuration listener holding one card wrapper; every onConfigChanged call is routed to the
 * wrapper's static refreshOnAccountChanged, so configuration changes drive that refresh.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.util.ClientConfiguration;

public final class SamsungMaxPrivateDnsDismissListener implements ClientConfiguration.ConfigListener {
    public final SamsungMaxPrivateDnsCardWrapper card;

    public SamsungMaxPrivateDnsDismissListener(SamsungMaxPrivateDnsCardWrapper cardWrapper) {
        this.card = cardWrapper;
    }

    @Override
    public final void onConfigChanged() {
        SamsungMaxPrivateDnsCardWrapper.refreshOnAccountChanged(card);
    }
}
