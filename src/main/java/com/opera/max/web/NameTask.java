/*
 * Runnable that reports its stored host name to CountryManager.reportHostUsed when run.
 */
package com.opera.max.web;

public final class NameTask implements Runnable {
    public final String name;

    public NameTask(String host) {
        this.name = host;
    }

    @Override
    public final void run() {
        CountryManager.reportHostUsed(this.name);
    }
}
