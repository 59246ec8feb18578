package com.opera.max.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One counted record of traffic or blocking (its key and count in source), as lists of them are
 * kept by time.
 */
public class ConnectionEntry {
    public final BlockingEntry source;

    public ConnectionEntry(BlockingEntry source) {
        this(source, true);
    }

    /** With copy, the entry keeps its own copy of the record. */
    public ConnectionEntry(BlockingEntry source, boolean copy) {
        this.source = copy ? new BlockingEntry(source) : source;
    }

    public ConnectionEntry(ConnectionEntry other) {
        this(other.source, true);
    }

    public int add(Map<Long, List<ConnectionEntry>> entries, long time) {
        return addTo(entries, time, true);
    }

    /**
     * Counts this record into the list of the time: into an entry of the same key (1), or as a
     * new entry (2, a copy when copy is set). An empty record changes nothing (0).
     */
    public int addTo(Map<Long, List<ConnectionEntry>> entries, long time, boolean copy) {
        if (source.isEmpty()) return 0;
        List<ConnectionEntry> list = entries.get(time);
        if (list == null) {
            list = new ArrayList<>();
            entries.put(time, list);
        }
        for (ConnectionEntry entry : list) {
            if (entry.source.sameKey(source)) {
                return entry.source.addFrom(source) ? 1 : 0;
            }
        }
        list.add(copy ? new ConnectionEntry(this) : this);
        return 2;
    }
}
