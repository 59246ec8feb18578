/*
 * Listens for system DNS changes and calls PrivateDnsPausedWarningCardWrapper.refreshWrapper on
 * the wrapper given at construction each time DNS changes, keeping the wrapper current.
 */
package com.opera.max.ui.v2.cards;

import com.opera.max.vpn.SystemDnsMonitor;

public final class PrivateDnsPausedWrapperMonitorCallback implements SystemDnsMonitor.DnsChangeListener {
    public final PrivateDnsPausedWarningCardWrapper card;

    public PrivateDnsPausedWrapperMonitorCallback(PrivateDnsPausedWarningCardWrapper card) {
        this.card = card;
    }

    @Override
    public final void onDnsChanged() {
        PrivateDnsPausedWarningCardWrapper.refreshWrapper(this.card);
    }
}
