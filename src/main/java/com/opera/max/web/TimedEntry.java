/*
 * Pairs a connection entry with its timestamp; both fields are final.
 */
package com.opera.max.web;

public class TimedEntry {
    public final ConnectionEntry entry;
    public final long timestamp;

    public TimedEntry(long timestamp, ConnectionEntry entry) {
        this.timestamp = timestamp;
        this.entry = entry;
    }
}
