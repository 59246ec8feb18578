/*
 * SystemDnsMonitor listener holding one card wrapper; each onDnsChanged notification becomes a
 * call to refreshOnNetworkChanged with that wrapper, set once at construction.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.vpn.SystemDnsMonitor;

public final class SamsungMaxPrivateDnsMonitorListener implements SystemDnsMonitor.DnsChangeListener {
    public final SamsungMaxPrivateDnsCardWrapper card;

    public SamsungMaxPrivateDnsMonitorListener(SamsungMaxPrivateDnsCardWrapper wrapper) {
        this.card = wrapper;
    }

    @Override
    public final void onDnsChanged() {
        SamsungMaxPrivateDnsCardWrapper.refreshOnNetworkChanged(this.card);
    }
}
