package com.opera.max.webapps;

import com.opera.max.util.ClientConfiguration;

/**
 * Refreshes the web apps' packages when the client configuration changes.
 */
final class NetworkListener implements ClientConfiguration.ConfigListener {
    private final WebAppManager manager;

    NetworkListener(WebAppManager manager) {
        this.manager = manager;
    }

    @Override
    public void onConfigChanged() {
        WebAppManager.onPackagesChanged(manager);
    }
}
