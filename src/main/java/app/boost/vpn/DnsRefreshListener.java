/*
 * Reacts to system DNS changes by calling TurboSessionManager.refresh with the context given at
 * construction.
 */
package app.boost.vpn;

import android.content.Context;

import com.opera.max.vpn.SystemDnsMonitor;

public final class DnsRefreshListener implements SystemDnsMonitor.DnsChangeListener {
    public final Context context;

    public DnsRefreshListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onDnsChanged() {
        TurboSessionManager.refresh(this.context);
    }
}
