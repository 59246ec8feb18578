/*
 * Sums bytes per subtype from batches of connection entries over a time span, driven by the
 * enable, finish and scheduling calls of TimedTask. Totals can be taken out, or handed in while
 * the task is not yet enabled.
 */
package com.opera.max.web;

import android.util.SparseArray;

import com.opera.max.util.Preconditions;
import com.opera.max.util.TimeSpan;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class IntResult extends TimedTask {
    private final TrafficFilter filter;
    private SparseArray totals = new SparseArray();

    public IntResult(TimeSpan timeSpan, TrafficFilter trafficFilter) {
        super(timeSpan);
        this.filter = trafficFilter;
    }

    @Override
    protected synchronized boolean update(Map map) {
        if (!isEnabled()) {
            return true;
        }
        boolean added = false;
        boolean changed = false;
        boolean skipped = false;
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            if (isAllowed((Long) entry.getKey())) {
                for (ConnectionEntry connectionEntry : (List<ConnectionEntry>) entry.getValue()) {
                    if (TrafficFilter.matchesFilter(this.filter, connectionEntry)) {
                        int subtype = connectionEntry.source.getSubtype();
                        long bytes = connectionEntry.source.getBytes();
                        if (bytes > 0) {
                            Long l = (Long) this.totals.get(subtype);
                            if (l == null) {
                                this.totals.put(subtype, bytes);
                                added = true;
                            } else {
                                this.totals.put(subtype, l.longValue() + bytes);
                            }
                            changed = true;
                        }
                    }
                }
            } else {
                skipped = true;
            }
        }
        if (added) {
            markFinished();
        }
        if (changed) {
            scheduleNext();
        }
        return !skipped;
    }

    /**
     * Returns a copy, then calls reset.
     */
    public synchronized SparseArray takeTotals() {
        SparseArray clone;
        clone = this.totals.clone();
        reset();
        return clone;
    }

    public synchronized void setTotals(SparseArray sparseArray) {
        // Requires a task that is not enabled and holds no totals; the given array is adopted, not
        // copied, before start.
        Preconditions.checkArgument((isEnabled() || this.totals.size() != 0) ? false : true);
        if (!isEnabled()) {
            this.totals = sparseArray;
            start();
        }
    }

    /**
     * Moves the other result's totals here and gives it a new empty array, so the two never share
     * one.
     */
    public synchronized void takeFrom(IntResult intResult) {
        Preconditions.checkArgument((isEnabled() || this.totals.size() != 0) ? false : true);
        if (!isEnabled()) {
            this.totals = intResult.totals;
            intResult.totals = new SparseArray();
            start();
        }
    }
}
