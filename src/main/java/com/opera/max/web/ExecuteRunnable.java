/*
 * Runnable that calls CountryManager.requestSpdyCountryRefresh each time it runs.
 */
package com.opera.max.web;

public final class ExecuteRunnable implements Runnable {

    @Override // java.lang.Runnable
    public final void run() {
        CountryManager.requestSpdyCountryRefresh();
    }
}
