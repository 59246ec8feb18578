/*
 * Timer callback whose timeout resets the state held by CountryManager.CountryConnectionMonitor.
 */
package com.opera.max.web;

import com.opera.max.util.TimerFactory;

public final class CacheClearCallback implements TimerFactory.TimerCallback {
    @Override
    public final void onTimeout() {
        CountryManager.CountryConnectionMonitor.resetState();
    }
}
