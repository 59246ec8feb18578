/*
 * Logs each connectivity event with a tag and turns it into a notifyChange call for subclasses to
 * handle. buildRequest makes the request to listen on. register attaches this callback to that
 * request, or to the default network when the request is null. unregister detaches it again. The
 * manager the callback was registered with is kept, so a later register or unregister can detach
 * it first, and feature flags choose between handler-based and plain registration.
 */
package com.opera.max.vpn;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;

import com.opera.max.util.FeatureFlags;
import compat.LegacyNetworkCallbacks;

public abstract class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    private final String logTag;
    /**
     * Set only after a successful registration and cleared by unregister; it is the manager that
     * unregister must call.
     */
    private ConnectivityManager connectivityManager;

    public NetworkChangeCallback(String logTag) {
        this.logTag = logTag;
    }

    public static NetworkRequest buildRequest(boolean clearDefaultCapabilities, int... capabilities) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // When clearing is requested, newer platforms drop every default capability; older ones
        // remove only these three, so the request can also match restricted, untrusted and VPN
        // networks.
        if (clearDefaultCapabilities) {
            if (FeatureFlags.supportsClearCapabilities) {
                NetworkRequestBuilderHelper.clearCapabilities(builder);
            } else {
                builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
            }
        }
        // A null or empty list adds nothing, so buildRequest(false) yields the builder's default
        // request.
        if (capabilities != null && capabilities.length > 0) {
            for (int capability : capabilities) {
                builder.addCapability(capability);
            }
        }
        return builder.build();
    }

    protected abstract void log(String message);

    protected abstract void notifyChange();

    public boolean register(ConnectivityManager cm, NetworkRequest request, Handler handler) {
        // Any earlier registration is detached first, since the same callback object cannot be
        // registered twice.
        unregister();
        if (request != null) {
            if (FeatureFlags.supportsCallbackHandler && handler != null) {
                NetworkCallbackHelper.registerCallback(cm, request, this, handler);
            } else {
                cm.registerNetworkCallback(request, this);
            }
            connectivityManager = cm;
        } else if (FeatureFlags.supportsDefaultNetworkCallback) {
            if (FeatureFlags.supportsCallbackHandler && handler != null) {
                DefaultNetworkCallbackHelper.registerDefaultCallback(cm, this, handler);
            } else {
                LegacyNetworkCallbacks.registerDefaultNetworkCallback(cm, this);
            }
            connectivityManager = cm;
        }
        return connectivityManager != null;
    }

    public void unregister() {
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(this);
            connectivityManager = null;
        }
    }

    @Override // NetworkCallback
    public void onAvailable(Network network) {
        log(logTag + "::onAvailable() : Network = " + network);
        // When handler delivery is unsupported, onAvailable also triggers notifyChange; otherwise
        // availability is only logged and the later capability and link events report the change.
        if (!FeatureFlags.supportsCallbackHandler) {
            notifyChange();
        }
    }

    @Override // NetworkCallback
    public void onBlockedStatusChanged(Network network, boolean blocked) {
        log(logTag + "::onBlockedStatusChanged() : Network = " + network + ", blocked = " + blocked);
        notifyChange();
    }

    @Override // NetworkCallback
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        log(logTag + "::onCapabilitiesChanged() : Network = " + network);
        notifyChange();
    }

    @Override // NetworkCallback
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        log(logTag + "::onLinkPropertiesChanged() : Network = " + network);
        notifyChange();
    }

    @Override // NetworkCallback
    public void onLost(Network network) {
        log(logTag + "::onLost() : Network = " + network);
        notifyChange();
    }
}
