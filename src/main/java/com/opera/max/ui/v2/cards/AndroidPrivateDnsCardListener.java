/*
 * Adapts a SystemDnsMonitor DNS change callback into a call to
 * AndroidPrivateDnsCardWrapper.requestUpdate, passing the one card given at construction.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.vpn.SystemDnsMonitor;

public final class AndroidPrivateDnsCardListener implements SystemDnsMonitor.DnsChangeListener {
    public final AndroidPrivateDnsCardWrapper card;

    public AndroidPrivateDnsCardListener(AndroidPrivateDnsCardWrapper card) {
        this.card = card;
    }

    @Override
    public final void onDnsChanged() {
        AndroidPrivateDnsCardWrapper.requestUpdate(card);
    }
}
