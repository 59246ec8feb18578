/*
 * Accumulates connection traffic that passes a TrafficFilter into a map keyed by time, and queues
 * network snapshots, but only for times the TimedTask base allows. update and onEvent feed the
 * cache and ask the base to schedule the next run; snapshot hands out filtered copies of what has
 * built up and then calls reset. restore and takeFrom seed a disabled, empty cache with existing
 * data before starting it. Every method except the constructor synchronizes on the instance.
 */
package com.opera.max.web;

import com.opera.max.util.Preconditions;
import com.opera.max.util.TimeSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SnapshotCache extends com.opera.max.web.TimedTask {
    private final TrafficFilter policy;
    private Map entries;
    private List pending;

    public SnapshotCache(TimeSpan timeSource, TrafficFilter policy) {
        super(timeSource);
        entries = new HashMap();
        pending = new ArrayList();
        this.policy = policy;
    }

    /**
     * Adopts the given collections themselves rather than copies, and only while the cache is
     * still disabled.
     */
    public synchronized void restore(Map previousEntries, List previousPending) {
        Preconditions.check(!isEnabled() && entries.size() == 0);
        if (!isEnabled()) {
            entries = previousEntries;
            pending = previousPending;
            start();
        }
    }

    @Override
    protected synchronized boolean update(Map packets) {
        // A disabled cache treats the batch as handled and records nothing.
        if (!isEnabled())
            return true;

        boolean reschedule = false;
        boolean incomplete = false;
        boolean notify = false;
        for (Iterator entryIterator = packets.entrySet().iterator(); entryIterator.hasNext(); ) {
            Map.Entry entry = (Map.Entry)entryIterator.next();
            long time = ((Long)entry.getKey()).longValue();
            // Times the base rejects are skipped and make the result false, so the batch is
            // reported incomplete.
            if (!isAllowed(time)) {
                incomplete = true;
                continue;
            }
            for (Iterator itemIterator = ((List)entry.getValue()).iterator(); itemIterator.hasNext();) {
                ConnectionEntry connEntry = (ConnectionEntry)itemIterator.next();
                if (com.opera.max.web.TrafficFilter.matchesFilter(policy, connEntry)) {
                    // A non-zero result asks for another scheduled run, and a result of 2 also
                    // marks the cache finished. For example, results 1 and 2 in one batch lead to
                    // both markFinished and scheduleNext.
                    int r = connEntry.add(entries, time);
                    reschedule |= r != 0;
                    notify |= r == 2;
                }
            }

        }

        if (notify)
            markFinished();
        if (reschedule)
            scheduleNext();
        return !incomplete;
    }

    @Override
    protected synchronized void onEvent(NetworkState.NetworkSnapshot policy) {
        if (isAllowed(policy.timestamp)) {
            pending.add(policy);
            scheduleNext();
        }
    }

    /**
     * Moves the source's collections here and gives the source fresh empty ones, so the two caches
     * share nothing afterwards.
     */
    public synchronized void takeFrom(SnapshotCache source) {
        Preconditions.check(!isEnabled() && entries.size() == 0);
        if (!isEnabled()) {
            entries = source.entries;
            pending = source.pending;
            source.entries = new HashMap();
            source.pending = new ArrayList();
            start();
        }
    }

    public synchronized void snapshot(boolean includeOM, Map filteredEntries, List filteredOmMmTraffic) {
        filteredEntries.clear();
        filteredOmMmTraffic.clear();
        for (Iterator entryIterator = entries.entrySet().iterator(); entryIterator.hasNext();) {
            Map.Entry entry = (Map.Entry)entryIterator.next();
            List items = new ArrayList();
            Iterator itemIterator = ((List)entry.getValue()).iterator();
            do {
                if (!itemIterator.hasNext())
                    break;
                ConnectionEntry item = (ConnectionEntry)itemIterator.next();
                // Copies each entry before handing it out. Entries whose app id is a no-uid id are
                // dropped unless includeOM is set, and times left with no entries are omitted.
                if (includeOM || !AppManager.isNoUid(item.source.getAppId()))
                    items.add(new ConnectionEntry(item));
            } while (true);
            if (!items.isEmpty())
                filteredEntries.put((Long)entry.getKey(), items);
        }

        // Pending snapshots are added without copying; reset runs only after both output
        // collections are filled.
        filteredOmMmTraffic.addAll(pending);
        reset();
    }
}
