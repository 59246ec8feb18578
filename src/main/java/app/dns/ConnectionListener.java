/*
 * Forwards ServerConnection change events to its DnsManager, which then rechecks the stored server
 * target and may reset its syncer.
 */
package app.dns;

import com.opera.max.util.ServerConnection;

public final class ConnectionListener implements ServerConnection.Listener {
    public final DnsManager owner;

    public ConnectionListener(DnsManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onChanged() {
        DnsManager.revalidateStoredConfig(this.owner);
    }
}
