/*
 * Sets the metered flag on a VpnService.Builder and returns that builder for chaining.
 */
package com.opera.max.vpn;

import android.net.VpnService;

public abstract class MeteredBuilderHelper {
    public static VpnService.Builder setMetered(VpnService.Builder builder, boolean isMetered) {
        return builder.setMetered(isMetered);
    }
}
