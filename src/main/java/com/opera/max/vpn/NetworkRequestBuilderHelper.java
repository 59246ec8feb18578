/*
 * Removes every capability from a NetworkRequest.Builder and returns the builder for chaining.
 */
package com.opera.max.vpn;

import android.net.NetworkRequest;

public abstract class NetworkRequestBuilderHelper {
    public static NetworkRequest.Builder clearCapabilities(NetworkRequest.Builder builder) {
        return builder.clearCapabilities();
    }
}
