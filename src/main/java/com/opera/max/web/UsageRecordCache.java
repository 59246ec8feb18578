/*
 * Buffers traffic and blocking records in memory, keyed by the start time of the bucket they fall
 * in, and writes them to UsageDatabase in transactions. Buckets are chosen with TimeRangeIndex, a
 * newest-first list of network state snapshots kept by storeRecord. Queries combine database
 * results with the unflushed maps, so callers see data not yet written. Traffic flushes on force,
 * at 256 KiB buffered, or a minute after the earliest buffered time; spans flush after one second.
 * PendingRecordCache remembers a recent bucket per uid so that some download-heavy records reuse
 * it.
 */
package com.opera.max.web;

import android.content.Context;
import android.util.SparseArray;

import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.Preconditions;
import com.opera.max.util.TimeSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.stats.UsageDatabase;

public class UsageRecordCache {
    /**
     * Bytes, summed from each buffered record's getTotal, that force a traffic flush.
     */
    private static final long COALESCED_FLUSH_SIZE = 256 * 1024;
    /**
     * Milliseconds since lastPruneTime after which buffered traffic is written.
     */
    private static final long COALESCED_FLUSH_TIME = 60 * 1000;
    /**
     * Milliseconds since lastPruneTimeForSpans after which buffered spans are written.
     */
    private static final long SPANS_FLUSH_TIME = 1000;

    private final UsageDatabase store;
    /**
     * Bucket start time to records for that bucket, merged by key through addToBucketList.
     */
    private final Map<Long, List<WebUsage.TimedRecord>> recordsByTime = new HashMap<>();
    private final Map<Long, List<ConnectionEntry>> spansByTime = new HashMap<>();
    private final TimeRangeIndex timeSpans = new TimeRangeIndex();
    private final PendingRecordCache pendingCache = new PendingRecordCache();
    private long totalBytes;
    /**
     * Earliest time passed to recordAll since recordsByTime was last empty; flushRecords measures
     * the buffer's age from it.
     */
    private long lastPruneTime;
    private long lastPruneTimeForSpans;

    public UsageRecordCache(Context context) {
        store = new UsageDatabase(context);
    }

    /**
     * Restores the tracker from stored totals and states, then refreshes it from recordsByTime so
     * unflushed records are counted.
     */
    public WebUsage.UidTracker queryUidUsage(TimeSpan span, WebUsage.UsageFilter filter) {
        WebUsage.UidTracker query = new WebUsage.UidTracker(span, filter);
        query.restoreFrom(store.getAppTotals(span, filter), store.loadStates(span));
        query.refresh(recordsByTime);
        return query;
    }

    /**
     * Same restore-then-update pattern, using blocking counts and the unflushed spansByTime.
     */
    public UidTrafficStore loadUidStore(TimeSpan span, TrafficFilter filter) {
        UidTrafficStore query = new UidTrafficStore(span, filter);
        query.restore(store.getAppBlockingCounts(span, filter));
        query.update(spansByTime);
        return query;
    }

    public IntResult loadDetails(TimeSpan span, TrafficFilter filter) {
        IntResult query = new IntResult(span, filter);
        query.setTotals(store.getBlockingTotals(span, filter));
        query.update(spansByTime);
        return query;
    }

    public SnapshotCache loadSnapshotCache(TimeSpan span, TrafficFilter filter) {
        SnapshotCache query = new SnapshotCache(span, filter);
        query.restore(store.getBlockingRecords(span, filter), store.loadStates(span));
        query.update(spansByTime);
        return query;
    }

    public WebUsage.RecordTracker querySnapshots(TimeSpan span, WebUsage.UsageFilter filter) {
        WebUsage.RecordTracker query = new WebUsage.RecordTracker(span, filter);
        query.restoreFrom(store.getTrafficTotals(span, filter), store.loadStates(span));
        query.refresh(recordsByTime);
        return query;
    }

    /**
     * Adds every buffered record that passes the filter and whose bucket start lies in timeSpan to
     * the stored sum; a null timeSpan accepts every bucket.
     */
    public WebUsage.TrafficCounter queryTotals(TimeSpan timeSpan, WebUsage.UsageFilter filter) {
        WebUsage.TrafficCounter counter = store.sumTotals(timeSpan, filter);

        for (Map.Entry<Long, List<WebUsage.TimedRecord>> entry : recordsByTime.entrySet()) {
            long start = entry.getKey();
            if (timeSpan != null && !timeSpan.contains(start)) {
                continue;
            }

            for (WebUsage.TimedRecord record : entry.getValue()) {
                if (WebUsage.UsageFilter.matches(filter, record)) {
                    counter.addCounter(record.key);
                }
            }
        }

        return counter;
    }

    public void close() {
        store.close();
    }

    public void refreshLatest() {
        timeSpans.refreshFirstEntry();
    }

    public void storeRecord(NetworkState.NetworkSnapshot record) {
        store.beginTransaction2();
        try {
            // The index is updated only after the insert is marked successful. If
            // insertState throws, it is not updated and the transaction ends without a commit.
            store.insertState(record);
            store.markTransactionSuccessful();
            timeSpans.insertEntry(record);
        } finally {
            store.endTransaction2();
        }
    }

    /**
     * An empty buffer returns at once. Without force, a write needs 256 KiB buffered, a clock that
     * went behind lastPruneTime, or at least a minute of age: with lastPruneTime at 10:00:00.000,
     * 10:00:59.999 still waits and 10:01:00.000 flushes.
     */
    public void flushRecords(boolean force) {
        if (recordsByTime.size() == 0)
            return;

        if (!force) {
            long now = TimeSpan.now();
            force = totalBytes >= COALESCED_FLUSH_SIZE
                    || now < lastPruneTime
                    || now - lastPruneTime >= COALESCED_FLUSH_TIME;
        }

        if (force) {
            store.beginTransaction2();
            try {
                for (Map.Entry<Long, List<WebUsage.TimedRecord>> entry : recordsByTime.entrySet()) {
                    long time = entry.getKey();
                    for (WebUsage.TimedRecord record : entry.getValue()) {
                        store.upsertTrafficRecord(time, record);
                    }
                }
                store.markTransactionSuccessful();
            } finally {
                store.endTransaction2();
            }

            // Reached only when the transaction block completed; if an upsert throws, the buffer
            // and totalBytes stay as they were for the next flush.
            totalBytes = 0;
            recordsByTime.clear();
        }
    }

    /**
     * Same rules as flushRecords, with only the time and clock-going-back tests.
     */
    public void flushSpans(boolean force) {
        if (spansByTime.size() == 0)
            return;

        if (!force) {
            long now = TimeSpan.now();
            force = now < lastPruneTimeForSpans || now - lastPruneTimeForSpans >= SPANS_FLUSH_TIME;
        }

        if (force) {
            store.beginTransaction2();
            try {
                for (Map.Entry<Long, List<ConnectionEntry>> entry : spansByTime.entrySet()) {
                    long start = entry.getKey();
                    for (ConnectionEntry item : entry.getValue()) {
                        store.upsertBlockingRecord(start, item);
                    }
                }
                store.markTransactionSuccessful();
            } finally {
                store.endTransaction2();
            }

            spansByTime.clear();
        }
    }

    /**
     * Assigns each key a bucket and merges it both into recordsByTime and into a new map holding
     * only this call's records, which is returned. nextTime and the two cached lists let
     * consecutive keys in the same bucket skip the map lookup.
     */
    public Map<Long, List<WebUsage.TimedRecord>> recordAll(long time, List<WebUsage.TrafficKey> records) {
        AppManager appManager = AppManager.getInstance();
        boolean firstSpan = recordsByTime.size() == 0;
        Map<Long, List<WebUsage.TimedRecord>> appSavings = new HashMap<>();

        long nextTime = 0;
        List<WebUsage.TimedRecord> savingsList = null;
        List<WebUsage.TimedRecord> bucketList = null;
        for (WebUsage.TrafficKey record : records) {
            // Large or instant transfers reuse the span cached for their uid
            CachedRecord cacheRecord;
            BucketSpan span = null;
            // Qualifies when something was received and either nothing was sent, or at least 256
            // KiB arrived and integer received/sent is at least 25 (300000 received against 10000
            // sent gives 30). The sent == 0 test runs first, so the division never divides by
            // zero; the uid must also pass the no-uid test and have a live pendingCache entry.
            if (record.getReceived() > 0
                    && (record.getSent() == 0
                        || record.getReceived() >= 256 * 1024 && record.getReceived() / record.getSent() >= 25)
                    && (appManager == null || !appManager.isNoUid(record.uid))
                    && (cacheRecord = pendingCache.get(record, time)) != null) {
                span = cacheRecord.span;
                // The key becomes the rebuilt one from the cache, carrying its carrier and
                // transport.
                record = cacheRecord.request;
            }
            if (span == null) {
                span = timeSpans.findSpan(time, record);
                // Remembers the bucket for the uid; put itself declines keys that do not meet its
                // rules.
                pendingCache.put(record, span);
            }
            bucketList = addToBucketList(recordsByTime, span.start, span.end, record, bucketList, nextTime);
            savingsList = addToBucketList(appSavings, span.start, span.end, record, savingsList, nextTime);

            nextTime = span.start;
            totalBytes += record.getTotal();
        }

        // Keeps the earliest time while the buffer is non-empty and restarts it when the buffer
        // was empty.
        lastPruneTime = firstSpan ? time : Math.min(time, lastPruneTime);
        // May write everything immediately, including this batch; the returned map is separate and
        // unaffected.
        flushRecords(false);
        return appSavings;
    }

    public Map<Long, List<WebUsage.TimedRecord>> recordNow(List<WebUsage.TrafficKey> records) {
        return recordAll(TimeSpan.now(), records);
    }

    /**
     * Connections for which findStart returns -1 have no matching snapshot and are skipped.
     */
    public Map<Long, List<ConnectionEntry>> recordRecent(List<PlanFilter> connections) {
        long time = TimeSpan.now();
        boolean firstSpan = spansByTime.size() == 0;
        Map<Long, List<ConnectionEntry>> appSavings = new HashMap<>();

        long start;
        List<ConnectionEntry> savingsList = null;
        List<ConnectionEntry> bucketList = null;
        long nextTime = 0;
        for (PlanFilter connection : connections) {
            start = timeSpans.findStart(time, connection);
            if (start < 0)
                continue;
            bucketList = addToSpanList(spansByTime, start, connection.planSet, bucketList, nextTime);
            savingsList = addToSpanList(appSavings, start, connection.planSet, savingsList, nextTime);
            nextTime = start;
        }

        lastPruneTimeForSpans = firstSpan ? time : Math.min(time, lastPruneTimeForSpans);
        flushSpans(false);
        return appSavings;
    }


    /**
     * Reuses the passed list only when the bucket equals nextTime, otherwise looks it up. A key
     * matching an existing entry adds its counters and extends that entry's end; otherwise a new
     * entry is appended, and a missing bucket gets a new list. The list is returned for the next
     * call.
     */
    private static List<WebUsage.TimedRecord> addToBucketList(Map<Long, List<WebUsage.TimedRecord>> time, long now, long end, WebUsage.TrafficKey record, List<WebUsage.TimedRecord> list, long nextTime) {
        if (list == null || now != nextTime) {
            list = time.get(now);
        }

        if (list != null) {
            for (WebUsage.TimedRecord entry : list) {
                if (entry.key.sameKey(record)) {
                    entry.key.addCounter(record);
                    entry.extendEnd(end);
                    return list;
                }
            }

            WebUsage.TimedRecord entry = new WebUsage.TimedRecord(end, record);
            list.add(entry);
            return list;
        }

        list = new ArrayList<>();

        WebUsage.TimedRecord entry = new WebUsage.TimedRecord(end, record);
        list.add(entry);
        time.put(now, list);
        return list;
    }

    /**
     * Same as addToBucketList for blocking entries, which merge with addFrom and carry no end
     * time.
     */
    private static List<ConnectionEntry> addToSpanList(Map<Long, List<ConnectionEntry>> time, long span, BlockingEntry request, List<ConnectionEntry> list, long nextTime) {
        if (list == null || span != nextTime) {
            list = time.get(span);
        }

        if (list != null) {
            for (ConnectionEntry entry : list) {
                if (entry.source.sameKey(request)) {
                    entry.source.addFrom(request);
                    return list;
                }
            }

            ConnectionEntry entry = new ConnectionEntry(request);
            list.add(entry);
            return list;
        }

        list = new ArrayList<>();

        ConnectionEntry entry = new ConnectionEntry(request);
        list.add(entry);
        time.put(span, list);
        return list;
    }

    private static class CachedRecord {
        public final BucketSpan span;
        public final WebUsage.TrafficKey request;

        public CachedRecord(BucketSpan span, WebUsage.TrafficKey request) {
            this.span = span;
            this.request = request;
        }
    }

    /**
     * One entry per uid in a SparseArray; a new put for a uid replaces the previous one.
     */
    private static class PendingRecordCache {
        private final SparseArray<CachedRecord> bySlot = new SparseArray<>();

        public void put(WebUsage.TrafficKey record, BucketSpan span) {
            // Only metered records that are not app savings are kept, and records that are not on
            // also need a tracked uid.
            if (!record.isMetered() || record.isAppSavings())
                return;

            if (!record.isOn() && !AppManager.getInstance().isTracked(record.getUid()))
                return;

            int slot = record.getUid();
            // A partial span that starts and ends no later than the cached one does not replace
            // it; non-partial spans always do.
            if (span.partial) {
                CachedRecord cached = bySlot.get(slot);
                if (cached != null && span.start <= cached.span.start && span.end <= cached.span.end)
                    return;
            }

            bySlot.put(slot, new CachedRecord(span, record));
        }

        public CachedRecord get(WebUsage.TrafficKey record, long time) {
            int slot = record.getUid();
            CachedRecord cached = bySlot.get(slot);
            // An entry whose span starts or ends after time is stale (for instance after the clock
            // went back) and is deleted.
            if (cached != null && (cached.span.start > time || cached.span.end > time)) {
                bySlot.delete(slot);
                cached = null;
            }

            if (cached == null)
                return null;

            // 3 for roaming records and 1 otherwise.
            int flags = (record.isRoaming() ? 3 : 0) | 1;

            // Combines the cached carrier and transport with the current record's shared flag and
            // byte counts.
            WebUsage.TrafficKey request = new WebUsage.TrafficKey(slot, cached.request.getCarrier(),
                    cached.request.getTransport(), true,
                    record.isShared(), flags, record.getSent(),
                    record.getReceived(), record.getPending());
            return new CachedRecord(cached.span, request);
        }
    }

    private static class BucketSpan {
        public final long start;
        public final long end;
        /**
         * Set when the bucket came from an older snapshot than the newest one.
         */
        public final boolean partial;

        public BucketSpan(long start, long end, boolean partial) {
            this.start = start;
            this.end = end;
            this.partial = partial;
        }

    }

    /**
     * Snapshots newest first, since insertEntry adds at index 0; entry i's state lasted until
     * entry i-1's timestamp.
     */
    private static class TimeRangeIndex {
        private final List<NetworkState.NetworkSnapshot> entries = new ArrayList<>();

        /**
         * Rounds down to a whole second: 12345 becomes 12000.
         */
        private static long alignToSecond(long time) {
            return time - time % (1000);
        }

        private static long alignedMaxSecond(long candidate, long other) {
            return Math.max(candidate, alignToSecond(other));
        }

        /**
         * Rounds down to a 15-minute (900000 ms) boundary: 1000000 becomes 900000.
         */
        private static long alignToFifteenMinutes(long time) {
            return time - time % (900000);
        }

        /**
         * Keeps a bucket from starting before the snapshot's own timestamp.
         */
        private static long alignedMaxFifteenMinutes(long candidate, long other) {
            return Math.max(candidate, alignToFifteenMinutes(other));
        }

        /**
         * Callers ensure entries is non-empty. If now is earlier than the newest snapshot, the
         * history is replaced by one copy stamped now.
         */
        private NetworkState.NetworkSnapshot firstEntry(long now) {
            NetworkState.NetworkSnapshot item = entries.get(0);
            if (now < item.timestamp) {
                item = new NetworkState.NetworkSnapshot(now, item.carrier, item.roaming, item.flagA, item.flagB, item.vpnActive);
                entries.clear();
                entries.add(item);
            }
            return item;
        }

        /**
         * Tries the newest snapshot first, giving a bucket from the later of its timestamp and
         * now's 15-minute boundary up to now. For an older matching entry i, the bucket ends just
         * before entry i-1 began: with i at 10:05 and i-1 at 10:20:00.000 it ends at 10:19:59.999
         * and starts at max(10:05, 10:15) = 10:15. With no match the newest snapshot's bucket is
         * used.
         */
        private BucketSpan findSpan(long now, WebUsage.TrafficKey record) {
            AppManager manager = AppManager.getInstance();

            boolean webApp = false;
            boolean knownApp = false;
            if (manager != null) {
                AppManager.AppInfo appInfo = manager.getAppByUid(record.getUid());
                if (appInfo != null) {
                    webApp = appInfo.isWebApp();
                    knownApp = webApp
                            || !record.isShared() && !appInfo.isSystemApp()
                            || !record.isShared() && UiUtils.isHostAllowed(appInfo);
                }
            }

            Preconditions.check(!entries.isEmpty());
            if (entries.isEmpty()) {
                return new BucketSpan(alignToFifteenMinutes(now), now, false);
            }

            NetworkState.NetworkSnapshot old = firstEntry(now);
            if (record.matchesEvent(old, webApp, knownApp)) {
                return new BucketSpan(alignedMaxFifteenMinutes(old.timestamp, now), now, false);
            }

            for (int i = 1; i < entries.size(); i++) {
                NetworkState.NetworkSnapshot span = entries.get(i);
                if (record.matchesEvent(span, webApp, knownApp)) {
                    old = entries.get(i - 1);
                    long start = alignedMaxFifteenMinutes(span.timestamp, old.timestamp - 1);
                    return new BucketSpan(start, Math.max(old.timestamp - 1, start), true);
                }
            }

            return new BucketSpan(alignedMaxFifteenMinutes(old.timestamp, now), now, false);
        }

        /**
         * Like findSpan at one-second resolution, returning only the start. With the newest
         * snapshot at 12:00:00.500 and now at 12:00:03.700 it returns 12:00:03.000; -1 means no
         * snapshot matched.
         */
        public long findStart(long now, PlanFilter filter) {
            Preconditions.check(!entries.isEmpty());
            if (entries.isEmpty()) {
                return alignToSecond(now);
            }

            NetworkState.NetworkSnapshot old = firstEntry(now);
            AppManager manager = AppManager.getInstance();

            boolean isApp = false;
            if (manager != null) {
                AppManager.AppInfo appInfo = manager.getAppByUid(filter.planSet.getUid());
                if (appInfo != null) {
                    isApp = appInfo.isWebApp()
                            || !filter.flag && !appInfo.isSystemApp()
                            || !filter.flag && UiUtils.isHostAllowed(appInfo);
                }
            }

            if (filter.matches(old, isApp)) {
                return alignedMaxSecond(old.timestamp, now);
            }

            for (int i = 1; i < entries.size(); i++) {
                NetworkState.NetworkSnapshot span = entries.get(i);
                if (filter.matches(span, isApp)) {
                    old = entries.get(i - 1);
                    long start = alignedMaxSecond(span.timestamp, old.timestamp - 1);
                    return start;
                }
            }

            return -1;
        }

        public void refreshFirstEntry() {
            if (!entries.isEmpty()) {
                // Replace the head entry with a copy of itself
                entries.set(0, entries.get(0).clone());
            }
        }

        /**
         * Does nothing when the newest entry is the same state. Otherwise the first equal older
         * entry is removed and the new one goes to the front, so a returning state moves up with
         * its new timestamp.
         */
        public void insertEntry(NetworkState.NetworkSnapshot newRecord) {
            if (entries.isEmpty() || !entries.get(0).sameAs(newRecord)) {
                for (int i = 0; i < entries.size(); i++) {
                    if (entries.get(i).sameAs(newRecord)) {
                        entries.remove(i);
                        break;
                    }
                }

                entries.add(0, newRecord);
            }
        }
    }
}
