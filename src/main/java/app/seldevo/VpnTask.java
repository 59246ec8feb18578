/*
 * Holds a VPN type, host and port set at construction. When run, it hands all three to
 * VpnManager.forwardServerError.
 */
package app.seldevo;

import com.opera.max.vpn.VpnType;

public final class VpnTask implements Runnable {
    public final VpnType vpn;
    public final String host;
    public final int port;

    public VpnTask(final VpnType vpn, final String host, final int port) {
        this.vpn = vpn;
        this.host = host;
        this.port = port;
    }

    @Override
    public void run() {
        VpnManager.forwardServerError(vpn, host, port);
    }
}
