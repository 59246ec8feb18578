/*
 * Runnable that forwards two strings and a count, fixed at construction, to
 * CountryManager.postEvent when run.
 */
package com.opera.max.web;

public final class PrefsCallTask implements Runnable {
    public final String first;
    public final String second;
    public final int count;

    public PrefsCallTask(final String first, final String second, final int count) {
        this.first = first;
        this.second = second;
        this.count = count;
    }

    @Override
    public final void run() {
        CountryManager.postEvent(this.first, this.second, this.count);
    }
}
