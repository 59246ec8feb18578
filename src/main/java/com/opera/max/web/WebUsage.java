/*
 * Holds the in-memory model of web usage: traffic counters, keyed and timed records, a filter that
 * selects records, and trackers that keep running results for a time window. A batch of records is
 * a map from timestamp to record lists. ListenerList.filterAll hands each batch to every listed
 * tracker's refresh, which folds the matching in-window records into its state and marks the
 * tracker dirty. The first change after a read posts a callback through the tracker's Notifier
 * onto a Handler. The owner then reads a copy with a method that clears the flags again. Every
 * tracker except CellularTracker ignores refreshes until restoreFrom, transferFrom, restoreCounter
 * or absorb has seeded it and called activate.
 */
package com.opera.max.web;

import android.os.Handler;
import android.os.SystemClock;
import android.util.SparseArray;

import com.opera.max.util.Preconditions;
import com.opera.max.util.TimeSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.ui.listeners.SavingsRateCache;

/**
 * Groups the nested types; the only state lives in their instances, and the two static helpers at
 * the end sum lists of counters.
 */
public abstract class WebUsage {

    /** A running query over the stored usage (a tracker) as its owners hold it. */
    public interface Loader {
        void release();
        boolean isActive();
        void setActive(boolean active);
        /**
         * True from the first change after a read until a read method clears the flags.
         */
        boolean isDirty();
    }

    /** Told, on the thread that made it, that a loader has new results. */
    public abstract static class LoaderListener extends Notifier {
        public abstract void onLoaderUpdated(Loader loader);

        @Override
        public void fire(TrackerBase tracker) {
            // Runs on the Handler this notifier was built with, after schedule posted it; every
            // tracker is a Loader, so it is passed on unchanged.
            onLoaderUpdated(tracker);
        }
    }

    /** A usage amount: what was saved, and the bytes received beyond those sent. */
    public interface Counter {
        long getSavings();
        long getNetReceived();
    }

    /**
     * Common state for trackers. ready means the initial data is in place, active means the owner
     * wants callbacks, dirty means results changed since the last read, and needsReset means a new
     * key appeared. Subclasses call the flag helpers from their own synchronized methods, so these
     * run under the tracker's lock.
     */
    public abstract static class TrackerBase implements Loader {
        /**
         * Null means no time bound: inWindow accepts every timestamp and isExpired none.
         */
        public final TimeSpan window;
        private boolean active;
        private boolean dirty;
        private boolean needsReset;
        private boolean ready;
        private Notifier notifier;
        /**
         * Created only by setTimer and only for a tracker with a window; it is armed while the
         * tracker is both ready and active.
         */
        private TimeManager.TimeAlarm timer;

        public TrackerBase() {
            this.active = false;
            this.dirty = false;
            this.needsReset = false;
            this.ready = false;
            this.window = null;
        }

        public TrackerBase(TimeSpan window) {
            this.active = false;
            this.dirty = false;
            this.needsReset = false;
            this.ready = false;
            this.window = window;
        }

        /**
         * Drops any callback still queued for this tracker before forgetting the notifier, so a
         * removed tracker fires no late update.
         */
        private synchronized void detach() {
            if (this.notifier != null) {
                this.notifier.cancel(this);
                this.notifier = null;
            }
        }

        /**
         * Does nothing before activate, so the alarm cannot run before the initial data is loaded;
         * after that it follows the active flag.
         */
        private void syncTimer() {
            if (this.timer != null && this.ready) {
                if (this.active) {
                    this.timer.arm();
                } else {
                    this.timer.disarm();
                }
            }
        }

        /**
         * A tracker always has a non-null notifier once attached; notifyIfActive still checks for
         * null because an unattached tracker has none.
         */
        private synchronized void attach(Notifier notifier) {
            Preconditions.check(notifier != null);
            this.notifier = notifier;
        }

        /**
         * Disarms and drops the timer, then asks the WebUsageManager instance to cancel any
         * request made for this tracker.
         */
        public void release() {
            setTimer(null);
            WebUsageManager.peekInstance().cancelRequest(this);
        }

        protected boolean inWindow(long timestamp) {
            return this.window == null || this.window.contains(timestamp);
        }

        /**
         * Refresh implementations use this to tell records before the window start, which are just
         * skipped, from records past its end, which end the tracker. Example: for a window
         * starting at 100, timestamp 50 is expired, while a timestamp outside the window and not
         * below 100 lies past its end.
         */
        protected boolean isExpired(long timestamp) {
            return this.window != null && this.window.getStart() > timestamp;
        }

        protected boolean isReady() {
            return this.ready;
        }

        /**
         * An inactive tracker only stays dirty. setActive(true) posts nothing itself, so the owner
         * sees such a change by checking isDirty.
         */
        protected void notifyIfActive() {
            if (this.notifier != null && this.active) {
                this.notifier.schedule(this);
            }
        }

        /**
         * Called by each read method after it copies the results, so the next change posts a
         * callback again.
         */
        protected void clearFlags() {
            this.dirty = false;
            this.needsReset = false;
        }

        /**
         * Marks the tracker ready, arms the timer if the tracker is active, and marks it dirty so
         * the owner learns that the seeded data is available.
         */
        protected void activate() {
            this.ready = true;
            syncTimer();

            markDirty();
        }

        protected void markReset() {
            this.needsReset = true;
        }

        /**
         * Notifies only on the change from clean to dirty, so many refreshes between two reads
         * post a single callback.
         */
        protected void markDirty() {
            if (!this.dirty) {
                this.dirty = true;
                notifyIfActive();
            }
        }

        public synchronized boolean isDirty() {
            return this.dirty;
        }

        public synchronized boolean isActive() {
            return this.active;
        }

        public synchronized void resetFlags() {
            clearFlags();
        }

        /**
         * A tracker without a window never gets a timer, and a null listener just removes the old
         * one. The old alarm is disarmed before it is replaced, so each tracker has at most one
         * alarm.
         */
        public synchronized void setTimer(TimeManager.TimeChangeListener listener) {
            if (this.window != null) {
                if (this.timer != null) {
                    this.timer.disarm();
                    this.timer = null;
                }
                if (listener != null) {
                    this.timer = new TimeManager.TimeAlarm(this.window, listener);
                    syncTimer();
                }
            }
        }

        public void setListener(TimeManager.TimeChangeListener listener) {
            setTimer(listener);
        }

        public void close() {
            release();
        }

        /**
         * Same value as isReady: true once activate has run.
         */
        public synchronized boolean isLoaded() {
            return this.ready;
        }

        /**
         * Turning the tracker off cancels any queued callback. Turning it on re-arms the timer
         * once the tracker is ready.
         */
        public synchronized void setActive(boolean active) {
            this.active = active;
            if (!this.active && this.notifier != null) {
                this.notifier.cancel(this);
            }
            syncTimer();
        }

        // Returns false when a record falls after the window, which drops the tracker from its list.
        protected abstract boolean refresh(Map<Long, List<TimedRecord>> records);

        /**
         * Network snapshots are ignored by default; RecordTracker and UidTracker keep the ones
         * inside their window.
         */
        protected void onEvent(NetworkState.NetworkSnapshot snapshot) {
        }
    }

    /**
     * Selects TimedRecords by the fields of their keys. A null set or array, or an empty one
     * turned into null by the constructors, puts no restriction on that field. The static helpers
     * treat a null filter as one that accepts everything.
     */
    public static class UsageFilter {
        public final NetworkState.CarrierType[] carriers;
        public final boolean includeMetered;
        public final boolean includeUnmetered;
        public final ToggleState appStates;

        /**
         * Compared with key.getUid(); null admits every uid.
         */
        public final Set<Integer> uids;
        public final ProcessState networkTypes;
        public final NetworkState.RoamingState[] transports;
        public final NetworkState.SavingsMode savingsMode;


        /**
         * Starts from a filter that restricts only carriers: all uids, keys with and without the
         * roaming bit, savings mode ignored, and ANY for network type and app state.
         */
        public static class Builder {
            private final NetworkState.CarrierType[] carriers;
            private Set<Integer> uids = null;
            private boolean includeMetered = true;
            private boolean includeUnmetered = true;
            private NetworkState.SavingsMode savingsMode = NetworkState.SavingsMode.IGNORE;
            private NetworkState.RoamingState[] transports = null;
            private ProcessState networkTypes = ProcessState.ANY;
            private ToggleState appStates = ToggleState.ANY;

            public Builder(NetworkState.CarrierType[] carriers) {
                this.carriers = carriers;
            }

            public UsageFilter build() {
                return new UsageFilter(this.uids,
                        this.includeMetered,
                        this.includeUnmetered,
                        this.savingsMode,
                        this.carriers,
                        this.transports,
                        this.networkTypes,
                        this.appStates);
            }

            /**
             * Replaces any earlier uid choice with a one-element set, or with null as singleUidSet
             * returns for -3.
             */
            public Builder forUid(int uid) {
                this.uids = singleUidSet(uid);
                return this;
            }

            public Builder networkType(ProcessState type) {
                this.networkTypes = type;
                return this;
            }

            public Builder savingsMode(NetworkState.SavingsMode mode) {
                this.savingsMode = mode;
                return this;
            }
        }

        public UsageFilter(int uid, boolean includeMetered, boolean includeUnmetered, NetworkState.SavingsMode savingsMode, NetworkState.CarrierType[] carriers, NetworkState.RoamingState[] transports, ProcessState networkTypes) {
            this(singleUidSet(uid), includeMetered, includeUnmetered, savingsMode, carriers, transports, networkTypes);
        }

        /**
         * Leaves appStates as ANY. includeMetered is forced off under SavingsMode.OFF and
         * OFF_OR_APP_SAVINGS_DISABLED, so such a filter rejects every record whose key has the
         * roaming bit.
         */
        public UsageFilter(Set<Integer> uids, boolean includeMetered, boolean includeUnmetered, NetworkState.SavingsMode savingsMode, NetworkState.CarrierType[] carriers, NetworkState.RoamingState[] transports, ProcessState networkTypes) {
            this.appStates = ToggleState.ANY;

            // An empty set becomes null, which accepts every uid rather than none.
            this.uids = (uids == null || !uids.isEmpty()) ? uids : null;
            this.includeMetered = includeMetered && savingsMode != NetworkState.SavingsMode.OFF && savingsMode != NetworkState.SavingsMode.OFF_OR_APP_SAVINGS_DISABLED;
            this.includeUnmetered = includeUnmetered;
            this.savingsMode = savingsMode;
            this.carriers = (carriers == null || carriers.length != 0) ? carriers : null;
            this.transports = (transports == null || transports.length != 0) ? transports : null;
            // A null network type becomes ANY.
            this.networkTypes = networkTypes == null ? ProcessState.ANY : networkTypes;
        }

        public UsageFilter(Set<Integer> uids, boolean includeMetered, boolean includeUnmetered, NetworkState.SavingsMode savingsMode, NetworkState.CarrierType[] carriers, NetworkState.RoamingState[] transports, ProcessState networkTypes, ToggleState appStates) {
            this.uids = (uids == null || !uids.isEmpty()) ? uids : null;
            this.includeMetered = includeMetered && savingsMode != NetworkState.SavingsMode.OFF && savingsMode != NetworkState.SavingsMode.OFF_OR_APP_SAVINGS_DISABLED;
            this.includeUnmetered = includeUnmetered;
            this.savingsMode = savingsMode;
            this.carriers = (carriers == null || carriers.length != 0) ? carriers : null;
            this.transports = (transports == null || transports.length != 0) ? transports : null;
            this.networkTypes = networkTypes == null ? ProcessState.ANY : networkTypes;
            // A null app state becomes ANY, which matches either value of isShared.
            this.appStates = appStates == null ? ToggleState.ANY : appStates;
        }

        // A uid of -3 stands for all uids and yields no set.
        private static Set<Integer> singleUidSet(int uid) {
            if (uid != -3) {
                HashSet<Integer> uids = new HashSet<>();
                uids.add(uid);
                return uids;
            }
            return null;
        }

        /**
         * A null filter accepts every record.
         */
        public static boolean matches(UsageFilter filter, TimedRecord record) {
            return filter == null || filter.accepts(record);
        }

        public static UsageFilter forUid(int uid, NetworkState.CarrierType[] carriers) {
            return new UsageFilter(uid, true, true, NetworkState.SavingsMode.IGNORE, carriers, null, ProcessState.ANY);
        }

        public static UsageFilter forUidAndState(int uid, ToggleState state, NetworkState.CarrierType[] carriers) {
            return new UsageFilter(singleUidSet(uid), true, true, NetworkState.SavingsMode.IGNORE, carriers, null, ProcessState.ANY, state);
        }

        /**
         * Passing -3 leaves the uid set null, so every uid matches; the other carrier helpers
         * below do the same.
         */
        public static UsageFilter forCarriers(NetworkState.CarrierType[] carriers) {
            return new UsageFilter(-3, true, true, NetworkState.SavingsMode.IGNORE, carriers, null, ProcessState.ANY);
        }

        public static UsageFilter forCarriersAndType(NetworkState.CarrierType[] carriers, ProcessState networkType) {
            return new UsageFilter(-3, true, true, NetworkState.SavingsMode.IGNORE, carriers, null, networkType);
        }

        public static UsageFilter forCarriersAndSavings(NetworkState.CarrierType[] carriers, NetworkState.SavingsMode savingsMode) {
            return new UsageFilter(-3, true, true, savingsMode, carriers, null, ProcessState.ANY);
        }

        /**
         * The getters from here on return what a null filter means: null sets and arrays, ANY
         * states, IGNORE, and true for both include flags.
         */
        public static Set<Integer> uidsOf(UsageFilter filter) {
            return filter == null ? null : filter.uids;
        }

        public static NetworkState.CarrierType[] carriersOf(UsageFilter filter) {
            return filter == null ? null : filter.carriers;
        }

        public static boolean includesMetered(UsageFilter filter) {
            return filter == null || filter.includeMetered;
        }

        public static ToggleState appStatesOf(UsageFilter filter) {
            return filter == null ? ToggleState.ANY : filter.appStates;
        }

        public static ProcessState networkTypesOf(UsageFilter filter) {
            return filter == null ? ProcessState.ANY : filter.networkTypes;
        }

        public static NetworkState.RoamingState[] transportsOf(UsageFilter filter) {
            return filter == null ? null : filter.transports;
        }

        public static NetworkState.SavingsMode savingsModeOf(UsageFilter filter) {
            return filter == null ? NetworkState.SavingsMode.IGNORE : filter.savingsMode;
        }

        public static boolean includesUnmetered(UsageFilter filter) {
            return filter == null || filter.includeUnmetered;
        }

        /**
         * Tests run in this order: uid, carrier and transport membership, then the savings mode,
         * then network type against isOn and app state against isShared, and last the include
         * flags against the roaming bit. The first test that fails rejects the record.
         */
        public boolean accepts(TimedRecord record) {
            if (this.uids != null && !this.uids.contains(record.key.getUid())) {
                return false;
            }
            if (this.carriers != null && !Arrays.asList(this.carriers).contains(record.key.getCarrier())) {
                return false;
            }
            if (this.transports != null && !Arrays.asList(this.transports).contains(record.key.getTransport())) {
                return false;
            }
            // Per mode: IGNORE accepts every key, and ON_AND_APP_SAVINGS_ON accepts metered keys
            // without the savings bit. ON accepts metered keys, OFF_OR_APP_SAVINGS_DISABLED
            // accepts unmetered keys or keys with the savings bit, and OFF accepts unmetered keys.
            // Any other mode rejects. Example: ON with a metered key is let through by the next
            // line.
            if (this.savingsMode != NetworkState.SavingsMode.IGNORE && (this.savingsMode != NetworkState.SavingsMode.ON_AND_APP_SAVINGS_ON || !record.key.isMetered() || record.key.isAppSavings())) {
                if (!(this.savingsMode == NetworkState.SavingsMode.ON && record.key.isMetered())) {
                    if (this.savingsMode != NetworkState.SavingsMode.OFF_OR_APP_SAVINGS_DISABLED || (record.key.isMetered() && !record.key.isAppSavings())) {
                        if (this.savingsMode != NetworkState.SavingsMode.OFF || record.key.isMetered()) {
                            return false;
                        }
                    }
                }
            }
            // ProcessState and ToggleState treat a null state as ANY.
            if (!ProcessState.matches(this.networkTypes, record.key.isOn()) || !ToggleState.matches(this.appStates, record.key.isShared())) {
                return false;
            }
            // Accepts when includeMetered holds and the key has the roaming bit, or when
            // includeUnmetered holds and the key lacks it. With both flags true, every record
            // passes this test.
            if ((!this.includeMetered || !record.key.isRoaming()) && (!this.includeUnmetered || record.key.isRoaming())) {
                return false;
            }
            return true;
        }
    }

    /**
     * Estimates saved bytes from each uid's sent bytes and a per-uid rate taken from
     * SavingsRateCache, and counts the uids that contributed. It keeps separate totals for the
     * uids AppManager.isNoUid picks out, so callers can leave them out. The totals only grow;
     * nothing here subtracts.
     */
    public static class TotalsTracker extends TrackerBase {
        private UsageFilter filter;
        final SavingsRateCache ratios = SavingsRateCache.getInstance();
        private long specialBytes;
        private final Set<Integer> specialUids = new HashSet<>();
        private long totalBytes;
        private final Set<Integer> uids = new HashSet<>();

        /**
         * An immutable copy of the four totals, taken under the tracker's lock.
         */
        public static class Snapshot {
            private final long bytes;
            private final int uidCount;
            private final long specialBytesCount;
            private final int specialUidCount;

            private Snapshot(long bytes, int uidCount, long specialBytesCount, int specialUidCount) {
                this.bytes = bytes;
                this.uidCount = uidCount;
                this.specialBytesCount = specialBytesCount;
                this.specialUidCount = specialUidCount;
            }

            /**
             * Example: uidCount 5 with 2 special uids gives 5 when special uids are included and 3
             * when they are not.
             */
            public int countUids(boolean includeSpecial) {
                return includeSpecial ? this.uidCount : this.uidCount - this.specialUidCount;
            }

            public long getBytes(boolean includeSpecial) {
                return includeSpecial ? this.bytes : this.bytes - this.specialBytesCount;
            }

            /**
             * Compares all four fields; other must not be null.
             */
            public boolean equalsSnapshot(Snapshot other) {
                return this.bytes == other.bytes && this.uidCount == other.uidCount && this.specialBytesCount == other.specialBytesCount && this.specialUidCount == other.specialUidCount;
            }

            public static Snapshot empty() {
                return new Snapshot(0, 0, 0, 0);
            }
        }

        public TotalsTracker(TimeSpan window, UsageFilter filter) {
            super(window);
            this.filter = filter;
        }

        /**
         * Adds each in-window record that is unmetered or has the savings bit and passes the
         * filter. Saved bytes are the sent bytes times the uid's rate, truncated toward zero: 1000
         * sent at rate 0.25 gives 250. A result of 0 or less adds nothing and does not count the
         * uid. Returns true when some record lies past the window end.
         */
        private boolean accumulate(Map<Long, List<TimedRecord>> records) {
            boolean expired = false;
            List<TimedRecord> list;
            for (Map.Entry<Long, List<TimedRecord>> p : records.entrySet()) {
                list = p.getValue();
                for (TimedRecord r : list) {
                    long timestamp = r.getEnd();
                    if (inWindow(timestamp)) {
                        if ((!r.key.isMetered() || r.key.isAppSavings()) && UsageFilter.matches(this.filter, r)) {
                            int uid = r.key.getUid();
                            long bytes = (long) (((double) r.key.getSent()) * this.ratios.getSavingsRate(uid));
                            if (bytes > 0) {
                                this.totalBytes += bytes;
                                this.uids.add(uid);
                                if (AppManager.isNoUid(uid)) {
                                    this.specialBytes += bytes;
                                    this.specialUids.add(uid);
                                }
                            }
                        }
                    } else if (!isExpired(timestamp)) {
                        expired = true;
                    }
                }
            }
            return expired;
        }

        @Override
        protected synchronized boolean refresh(Map<Long, List<TimedRecord>> records) {
            if (!isReady()) {
                return true;
            }
            // The totals are compared before and after, so a batch that changes nothing leaves the
            // tracker clean and posts nothing.
            long prevBytes = this.totalBytes;
            int prevUids = this.uids.size();
            long prevBytes2 = this.specialBytes;
            int prevSpecialUids = this.specialUids.size();
            boolean expired = accumulate(records);
            if (prevBytes != this.totalBytes || prevUids != this.uids.size() || prevBytes2 != this.specialBytes || prevSpecialUids != this.specialUids.size()) {
                markDirty();
            }
            // A false result makes ListenerList.filterAll remove this tracker.
            return !expired;
        }

        /**
         * Reading clears the flags, so the next change to the totals posts a new callback.
         */
        public synchronized Snapshot snapshot() {
            Snapshot snapshot;

            snapshot = new Snapshot(totalBytes, uids.size(), specialBytes, specialUids.size());
            clearFlags();

            return snapshot;
        }

        /**
         * Seeds a tracker that is not yet ready from a RecordTracker's stored records, then
         * activates it; a ready tracker ignores the call. Records past the window are skipped here
         * without ending the tracker, because the result of accumulate is not used.
         */
        public synchronized void absorb(RecordTracker tracker) {
            if (!isReady()) {
                accumulate(tracker.records);
                activate();
            }
        }
    }

    /**
     * Keeps the matching records themselves, bucketed by record end time and merged per key, plus
     * the network snapshots seen inside the window. Owners read copies through copyTo.
     */
    public static class RecordTracker extends TrackerBase {
        private final UsageFilter filter;
        private Map<Long, List<TimedRecord>> records = new HashMap<>();
        private List<NetworkState.NetworkSnapshot> pendingRecords = new ArrayList<>();

        public RecordTracker(TimeSpan window, UsageFilter filter) {
            super(window);
            this.filter = filter;
        }

        @Override
        protected synchronized boolean refresh(Map<Long, List<TimedRecord>> records) {
            if (!isReady()) {
                return true;
            }
            boolean updated = false;
            boolean uidCreated = false;
            boolean expired = false;
            List<TimedRecord> list;
            for (Map.Entry<Long, List<TimedRecord>> p : records.entrySet()) {
                list = p.getValue();
                for (TimedRecord record : list) {
                    long timestamp = record.getEnd();
                    if (inWindow(timestamp)) {
                        if (UsageFilter.matches(this.filter, record)) {
                            // Copies the record into the bucket for its end time. A result of 1
                            // means it merged with a record of the same key, 2 means a new key,
                            // which also sets needsReset.
                            int addResult = record.addCopyTo(this.records, timestamp);
                            updated |= addResult != 0;
                            uidCreated |= addResult == 2;
                        }
                    } else if (!isExpired(timestamp)) {
                        expired = true;
                    }
                }
            }
            if (uidCreated) {
                markReset();
            }
            if (updated) {
                markDirty();
            }
            return !expired;
        }

        @Override
        protected synchronized void onEvent(NetworkState.NetworkSnapshot snapshot) {
            if (inWindow(snapshot.timestamp)) {
                this.pendingRecords.add(snapshot);
                markDirty();
            }
        }

        /**
         * Clears both destination containers, then fills records with new TimedRecords whose keys
         * are copied too, so changes to them do not reach this tracker. The snapshot objects
         * themselves are appended. The flags are cleared last so the next change posts a callback.
         */
        public synchronized void copyTo(Map<Long, List<TimedRecord>> records, List<NetworkState.NetworkSnapshot> pendingEvents) {
            records.clear();
            pendingEvents.clear();
            List<TimedRecord> destList;
            for (Map.Entry<Long, List<TimedRecord>> p : this.records.entrySet()) {
                destList = new ArrayList<>();
                for (TimedRecord record : p.getValue()) {
                    destList.add(new TimedRecord(record));
                }
                // An empty source bucket is not copied, so no key in the result maps to an empty
                // list.
                if (!destList.isEmpty()) {
                    records.put(p.getKey(), destList);
                }
            }
            pendingEvents.addAll(this.pendingRecords);
            clearFlags();
        }

        /**
         * Requires a tracker that is not ready and holds no records. It keeps the given map and
         * list without copying them and then activates, so later changes the caller makes to them
         * show up here.
         */
        public synchronized void restoreFrom(Map<Long, List<TimedRecord>> records, List<NetworkState.NetworkSnapshot> pendingEvents) {
            Preconditions.check(!isReady() && this.records.size() == 0);
            if (!isReady()) {
                this.records = records;
                this.pendingRecords = pendingEvents;
                activate();
            }
        }

        /**
         * Moves the other tracker's records and snapshots into this one and gives the other fresh
         * empty containers, so the two never share a map or list. Has the same precondition as
         * restoreFrom.
         */
        public synchronized void transferFrom(RecordTracker other) {
            Preconditions.check(!isReady() && this.records.size() == 0);
            if (!isReady()) {
                this.records = other.records;
                this.pendingRecords = other.pendingRecords;
                other.records = new HashMap<>();
                other.pendingRecords = new ArrayList<>();
                activate();
            }
        }
    }

    /**
     * Sums the sent, received and pending bytes of every matching in-window record into one
     * counter.
     */
    public static class SummaryTracker extends TrackerBase {
        private final TrafficCounter counter = new TrafficCounter(0, 0, 0);
        private UsageFilter filter;

        public SummaryTracker(TimeSpan window, UsageFilter filter) {
            super(window);
            this.filter = filter;
        }

        @Override
        protected synchronized boolean refresh(Map<Long, List<TimedRecord>> records) {
            if (!isReady()) {
                return true;
            }
            boolean updated = false;
            boolean expired = false;
            for (Map.Entry<Long, List<TimedRecord>> p : records.entrySet()) {
                for (TimedRecord record : p.getValue()) {
                    long timestamp = record.getEnd();
                    if (inWindow(timestamp)) {
                        if (UsageFilter.matches(this.filter, record)) {
                            // addCounter reports a change only when some value added was positive,
                            // so empty or negative counts leave the tracker clean.
                            updated |= this.counter.addCounter(record.key);
                        }
                    } else if (!isExpired(timestamp)) {
                        expired = true;
                    }
                }
            }
            if (updated) {
                markDirty();
            }
            return !expired;
        }

        /**
         * Returns a copy, so the caller cannot change the running counter, and clears the flags.
         */
        public synchronized TrafficCounter takeCounter() {
            TrafficCounter dup;
            dup = new TrafficCounter(this.counter.sent, this.counter.received, this.counter.pending);
            clearFlags();
            return dup;
        }

        /**
         * Negative values in the given counter are skipped by set and stay 0, because the restored
         * counter must start empty.
         */
        public synchronized void restoreCounter(TrafficCounter counter) {
            Preconditions.check(!isReady() && this.counter.isEmpty());
            if (!isReady()) {
                this.counter.set(counter.getSent(), counter.getReceived(), counter.getPending());
                activate();
            }
        }
    }

    /**
     * Has no window and no filter, is ready from construction, and its refresh always returns
     * true, so filterAll never drops it. It sums every record whose carrier is CARRIER_CELLULAR.
     */
    public static class CellularTracker extends TrackerBase {
        private final TrafficCounter counter = new TrafficCounter(0, 0, 0);

        public CellularTracker() {
            activate();
        }

        @Override
        protected synchronized boolean refresh(Map<Long, List<TimedRecord>> records) {
            List<TimedRecord> list;
            boolean updated = false;
            for (Map.Entry<Long, List<TimedRecord>> p : records.entrySet()) {
                list = p.getValue();
                for (TimedRecord record : list) {
                    // add runs before the uid test, so a record with uid -1 still adds its bytes
                    // but on its own never marks the tracker dirty.
                    if (record.key.getCarrier() == NetworkState.CarrierType.CARRIER_CELLULAR && this.counter.add(record.key.getSent(), record.key.getReceived(), record.key.getPending()) && record.key.getUid() != -1) {
                        updated = true;
                    }
                }
            }
            if (updated) {
                markDirty();
            }
            return true;
        }

        public synchronized TrafficCounter takeCounter() {
            TrafficCounter dup;
            dup = new TrafficCounter(this.counter.sent, this.counter.received, this.counter.pending);
            clearFlags();
            return dup;
        }

        /**
         * Zeroes the counter and reports whether it held anything. It does not mark the tracker
         * dirty, so no callback follows.
         */
        public synchronized boolean resetCounter() {
            return this.counter.set(0, 0, 0);
        }
    }

    /**
     * Keeps one UidCounter per uid in a SparseArray, each with the latest end time seen for that
     * uid, plus the latest in-window network snapshot.
     */
    public static class UidTracker extends TrackerBase {
        private NetworkState.NetworkSnapshot lastEvent;
        protected SparseArray<UidCounter> counters = new SparseArray<>();
        private final UsageFilter filter;

        public UidTracker(TimeSpan window, UsageFilter filter) {
            super(window);
            this.filter = filter;
        }

        /**
         * Negative amounts count as 0, and if all three are 0 nothing changes and false is
         * returned. A new uid gets its own counter and, when markReset is true, sets needsReset.
         * lastUsed only moves forward: a counter last used at 500 stays at 500 after a record
         * ending at 300.
         */
        private boolean update(int uid, long sent, long received, long pending, long time, boolean markReset) {
            if (sent < 0) {
                sent = 0;
            }
            if (received < 0) {
                received = 0;
            }
            if (pending < 0) {
                pending = 0;
            }
            if (sent == 0 && received == 0 && pending == 0) {
                return false;
            }
            UidCounter counter = (UidCounter) this.counters.get(uid);
            if (counter != null) {
                counter.add(sent, received, pending);
            } else {
                counter = new UidCounter(uid, sent, received, pending);
                this.counters.put(uid, counter);
                if (markReset) {
                    markReset();
                }
            }
            counter.lastUsed = Math.max(counter.lastUsed, time);
            return true;
        }

        @Override
        protected synchronized boolean refresh(Map<Long, List<TimedRecord>> records) {
            if (!isReady()) {
                return true;
            }
            boolean updated = false;
            boolean expired = false;
            for (Map.Entry<Long, List<TimedRecord>> p : records.entrySet()) {
                for (TimedRecord record : p.getValue()) {
                    long timestamp = record.getEnd();
                    if (inWindow(timestamp)) {
                        if (UsageFilter.matches(this.filter, record)) {
                            // The record's end time is passed as the time the uid was last used.
                            updated |= update(record.key.getUid(), record.key.getSent(), record.key.getReceived(), record.key.getPending(), timestamp, true);
                        }
                    } else if (!isExpired(timestamp)) {
                        expired = true;
                    }
                }
            }
            if (updated) {
                markDirty();
            }
            return !expired;
        }

        @Override
        protected synchronized void onEvent(NetworkState.NetworkSnapshot snapshot) {
            if (inWindow(snapshot.timestamp)) {
                this.lastEvent = snapshot;
                markDirty();
            }
        }

        public List<UidCounter> listAll() {
            return listCounters(true);
        }

        public List<UidCounter> getCounters() {
            return listCounters(false);
        }

        /**
         * Returns copies in SparseArray order, which is ascending uid, and clears the flags. Uids
         * that AppManager.isNoUid picks out are left out unless includeHidden is set.
         */
        public synchronized List<UidCounter> listCounters(boolean includeHidden) {
            List<UidCounter> dbg;

            dbg = new ArrayList<>();

            UidCounter counter;
            for (int i = 0; i < counters.size(); i++) {
                counter = counters.valueAt(i);
                if (includeHidden || !AppManager.isNoUid(counter.getUid())) {
                    dbg.add(new UidCounter(counter));
                }
            }

            clearFlags();

            return dbg;
        }

        /**
         * Keeps the given SparseArray without copying and keeps only the last pending snapshot, or
         * null when the list is empty; pendingEvents must not be null.
         */
        public synchronized void restoreFrom(SparseArray<UidCounter> counters, List<NetworkState.NetworkSnapshot> pendingEvents) {
            Preconditions.check(!isReady() && this.counters.size() == 0);
            if (!isReady()) {
                this.counters = counters;
                this.lastEvent = pendingEvents.isEmpty() ? null : pendingEvents.get(pendingEvents.size() - 1);
                activate();
            }
        }

        /**
         * Moves the counters and last snapshot across and leaves the other tracker with an empty
         * array and no snapshot.
         */
        public synchronized void transferFrom(UidTracker other) {
            Preconditions.check(!isReady() && this.counters.size() == 0);
            if (!isReady()) {
                this.counters = other.counters;
                this.lastEvent = other.lastEvent;
                other.counters = new SparseArray<>();
                other.lastEvent = null;
                activate();
            }
        }
    }

    /**
     * A traffic counter tied to a uid. The four-argument constructor leaves lastUsed at 0, and the
     * copy constructor carries it over.
     */
    public static class UidCounter extends TrafficCounter {
        protected int uid;
        /** End time of the latest record counted, or 0 when none is known. */
        protected long lastUsed;

        public UidCounter(int uid, long sent, long received, long pending) {
            super(sent, received, pending);
            this.uid = uid;
        }

        public UidCounter(UidCounter counter) {
            super(counter.sent, counter.received, counter.pending);
            this.uid = counter.uid;
            this.lastUsed = counter.lastUsed;
        }

        public int getUid() {
            return this.uid;
        }

        public long getLastUsed() {
            return this.lastUsed;
        }
    }

    /**
     * A uid counter with a second set of sent, received and pending amounts kept beside the base
     * counts.
     */
    public static class TrafficDelta extends UidCounter {
        private long extraPending;
        private long extraReceived;
        private long extraSent;

        /**
         * With delayPending false, the extra pending amount starts at the base sent count.
         * Example: sent 200 gives extraPending 200, while delayPending true leaves it at 0.
         */
        public TrafficDelta(int uid, long sent, long received, long pending, long extraSent, long extraReceived, boolean delayPending) {
            super(uid, sent, received, pending);
            this.extraSent = extraSent;
            this.extraReceived = extraReceived;
            if (!delayPending) {
                this.extraPending = sent;
            }
        }

        public TrafficDelta(UidCounter counter, long extraSent, long extraReceived, boolean delayPending) {
            super(counter);
            this.extraSent = extraSent;
            this.extraReceived = extraReceived;
            if (!delayPending) {
                this.extraPending = counter.getSent();
            }
        }

        /**
         * Adds the base amounts through add, and each extra amount only when it is positive.
         * Returns true when anything was added; a positive extraPending alone is enough.
         */
        public boolean addDelta(long sent, long received, long pending, long extraSent, long extraReceived, long extraPending) {
            boolean z = true;
            boolean updated = add(sent, received, pending);
            if (extraSent > 0) {
                this.extraSent += extraSent;
                updated = true;
            }
            if (extraReceived > 0) {
                this.extraReceived += extraReceived;
                updated = true;
            }
            if (extraPending > 0) {
                this.extraPending += extraPending;
            } else {
                z = updated;
            }
            return z;
        }

        public boolean addOther(TrafficDelta other) {
            return addDelta(other.getSent(), other.getReceived(), other.getPending(), other.getExtraSent(), other.getExtraReceived(), other.getExtraPending());
        }

        public boolean addCounter(TrafficCounter counter, long extraSent, long extraReceived, long extraPending) {
            return addDelta(counter.getSent(), counter.getReceived(), counter.getPending(), extraSent, extraReceived, extraPending);
        }

        public long getExtraReceived() {
            return this.extraReceived;
        }

        public long getExtraSent() {
            return this.extraSent;
        }

        public long getExtraPending() {
            return this.extraPending;
        }
    }

    /**
     * Three running byte totals. set skips negative values and add skips values of 0 or less, so
     * apart from overflow the totals never fall below zero through these methods.
     */
    public static class TrafficCounter implements Counter {
        protected long pending;
        protected long received;
        protected long sent;

        /**
         * Goes through set on zeroed fields, so a negative argument leaves that field at 0.
         */
        public TrafficCounter(long sent, long received, long pending) {
            set(sent, received, pending);
        }

        public static TrafficCounter empty() {
            return new TrafficCounter(0, 0, 0);
        }

        /**
         * Returns true when at least one field grew.
         */
        public boolean add(long sent, long received, long pending) {
            boolean updated = false;
            if (sent > 0) {
                this.sent += sent;
                updated = true;
            }
            if (received > 0) {
                this.received += received;
                updated = true;
            }
            if (pending > 0) {
                this.pending += pending;
                return true;
            }
            return updated;
        }

        public boolean addCounter(TrafficCounter counter) {
            return add(counter.getSent(), counter.getReceived(), counter.getPending());
        }

        /**
         * Example: received 400 and sent 100 give 300; received below sent gives 0.
         */
        public long getNetReceived() {
            return this.received > this.sent ? this.received - this.sent : 0;
        }

        public long getReceived() {
            return this.received;
        }

        /** The bytes saved: those received beyond those sent. */
        @Override
        public long getSavings() {
            return getNetReceived();
        }

        public long getSaved() {
            return getSavings();
        }

        /** The bytes transferred. */
        public long getBytes() {
            return this.received;
        }

        /**
         * The share of net received bytes in getTotal, capped at 99.9, and 0 when either value is
         * not positive. Example: sent 100, pending 0 and received 400 give net 300 and total 400,
         * so 75.
         */
        public float getPercent() {
            long net = getNetReceived();
            long total = getTotal();
            if (total <= 0 || net <= 0) {
                return 0;
            }
            return (float) Math.min(99.9d, (((double) net) * 100d) / ((double) total));
        }

        public long getSent() {
            return this.sent;
        }

        /**
         * Truncates, so 99.9 becomes 99.
         */
        public int getPercentInt() {
            return (int) getPercent();
        }

        public long getPending() {
            return this.pending;
        }

        /**
         * Sent plus pending plus net received; received bytes that only match sent bytes are not
         * counted again.
         */
        public long getTotal() {
            return getSentAndPending() + getNetReceived();
        }

        public long getSentAndPending() {
            return this.pending + this.sent;
        }

        public boolean isEmpty() {
            return this.sent == 0 && this.received == 0 && this.pending == 0;
        }

        /**
         * Replaces each non-negative value that differs and returns whether any field changed; a
         * negative argument leaves its field as it was.
         */
        public boolean set(long sent, long received, long pending) {
            boolean updated = false;
            if (sent >= 0 && this.sent != sent) {
                this.sent = sent;
                updated = true;
            }
            if (received >= 0 && this.received != received) {
                this.received = received;
                updated = true;
            }
            if (pending >= 0 && this.pending != pending) {
                this.pending = pending;
                return true;
            }
            return updated;
        }
    }

    // Flag bits: 1 metered, 2 roaming, 4 app savings.
    public static class TrafficKey extends UidCounter {
        /**
         * These fields and the flag bits identify a traffic bucket. sameKey compares them and not
         * the counts, and records are merged on that basis.
         */
        protected final NetworkState.CarrierType carrier;
        private final int flags;
        protected final boolean on;
        protected final boolean shared;
        protected final NetworkState.RoamingState transport;

        public TrafficKey(int uid, NetworkState.CarrierType carrier, NetworkState.RoamingState transport, boolean on, boolean shared, int flags, long sent, long received, long pending) {
            super(uid, sent, received, pending);
            this.carrier = carrier;
            this.transport = transport;
            this.on = on;
            this.shared = shared;
            this.flags = flags;
        }

        /**
         * Copies identity and counts but leaves lastUsed at 0.
         */
        public TrafficKey(TrafficKey template) {
            super(template.uid, template.sent, template.received, template.pending);
            this.carrier = template.carrier;
            this.transport = template.transport;
            this.on = template.on;
            this.shared = template.shared;
            this.flags = template.flags;
        }

        private static boolean hasMeteredBit(int flags) {
            return (flags & 1) == 1;
        }

        /**
         * For a cellular carrier the metered bit is compared with the first argument, and for any
         * other carrier with the second.
         */
        private boolean matchesState(boolean metered, boolean shared) {
            return this.carrier.isCellular() ? isMetered() == metered : isMetered() == shared;
        }

        /**
         * Sets bit 4 only together with bit 1 and never sets bit 2: flagsOf(true, true) is 5 and
         * flagsOf(false, true) is 0.
         */
        public static int flagsOf(boolean meteredFlag, boolean savingsFlag) {
            int flags = meteredFlag ? 1 : 0;
            return (flags == 0 || !savingsFlag) ? flags : (flags | 4);
        }

        private static boolean hasSavingsBit(int flags) {
            return (flags & 4) == 4;
        }

        private static boolean hasRoamingBit(int flags) {
            return (flags & 2) == 2;
        }

        /**
         * The carrier and transport must equal the snapshot's carrier and roaming state. With
         * ignoreVpn nothing else is checked. Otherwise matchesState on the snapshot's two flags
         * must hold and, unless ignoreTransport is set, shared must equal isVpnActive.
         */
        public boolean matchesEvent(NetworkState.NetworkSnapshot snapshot, boolean ignoreVpn, boolean ignoreTransport) {
            return this.carrier == snapshot.carrier && this.transport == snapshot.roaming && (ignoreVpn || (matchesState(snapshot.isFlagA(), snapshot.isFlagB()) && (ignoreTransport || this.shared == snapshot.isVpnActive())));
        }

        /**
         * Compares uid, carrier, transport, on, shared and all three flag bits, never the byte
         * counts.
         */
        public boolean sameKey(TrafficKey other) {
            return this.uid == other.uid && this.carrier == other.carrier && this.transport == other.transport && this.on == other.on && isRoaming() == other.isRoaming() && isMetered() == other.isMetered() && isAppSavings() == other.isAppSavings() && isShared() == other.isShared();
        }

        public NetworkState.CarrierType getCarrier() {
            return this.carrier;
        }

        public NetworkState.RoamingState getTransport() {
            return this.transport;
        }

        public boolean isAppSavings() {
            return hasSavingsBit(this.flags);
        }

        public boolean isRoaming() {
            return hasRoamingBit(this.flags);
        }

        public boolean isShared() {
            return this.shared;
        }

        public boolean isOn() {
            return this.on;
        }

        public boolean isMetered() {
            return hasMeteredBit(this.flags);
        }

        // The names the usage database stores the key under.
        public int getAppId() {
            return this.uid;
        }

        public NetworkState.RoamingState getRoaming() {
            return this.transport;
        }

        public boolean isForeground() {
            return this.on;
        }

        public boolean isCovert() {
            return this.shared;
        }

        /** Bit 1: savings were on. */
        public boolean isSavingsOn() {
            return hasMeteredBit(this.flags);
        }

        /** Bit 2: the traffic went through compression (kept with its original size). */
        public boolean isCompressed() {
            return hasRoamingBit(this.flags);
        }

        public long getOriginal() {
            return this.received;
        }
    }

    /**
     * A TrafficKey with the span of time it covers; the start and end only widen as records merge.
     */
    public static class TimedRecord {
        public final TrafficKey key;
        private long end;
        private long start;

        public TimedRecord(long start, long end, TrafficKey key) {
            this(start, end, key, true);
        }

        /**
         * With copy true the record owns a fresh TrafficKey, so later merges into it leave the
         * caller's key unchanged. Every other constructor copies.
         */
        public TimedRecord(long start, long end, TrafficKey key, boolean copy) {
            this.start = start;
            this.end = end;
            if (copy) {
                key = new TrafficKey(key);
            }
            this.key = key;
        }

        public TimedRecord(long timestamp, TrafficKey key) {
            this(timestamp, timestamp, key);
        }

        /**
         * The key is copied too, so the new record and the template never share counts.
         */
        public TimedRecord(TimedRecord template) {
            this(template.start, template.end, template.key);
        }

        public long getStart() {
            return this.start;
        }

        public long getEnd() {
            return this.end;
        }

        public int addCopyTo(Map<Long, List<TimedRecord>> records, long timestamp) {
            return addTo(records, timestamp, true);
        }

        // Returns 0 for an empty key, 1 when merged into a record with the same key, 2 when added as a new record.
        public int addTo(Map<Long, List<TimedRecord>> records, long timestamp, boolean copy) {
            // An empty key adds nothing and creates no bucket.
            if (this.key.isEmpty()) {
                return 0;
            }
            // Buckets are keyed by the timestamp argument, not by the record's own start or end;
            // callers in this class pass the end.
            List<TimedRecord> list = (List) records.get(timestamp);
            if (list != null) {
                for (TimedRecord record : list) {
                    if (record.key.sameKey(this.key)) {
                        // Reports 1 even when the merge changed no count, for instance when every
                        // incoming count is negative.
                        record.mergeIfSameKey(this);
                        return 1;
                    }
                }
                // With copy false this very record is stored, so later merges change the caller's
                // object.
                TimedRecord timedRecord = copy ? new TimedRecord(this) : this;
                list.add(timedRecord);
            } else {
                list = new ArrayList<>();
                TimedRecord timedRecord = copy ? new TimedRecord(this) : this;
                list.add(timedRecord);
                records.put(timestamp, list);
            }
            return 2;
        }

        public boolean mergeIfSameKey(TimedRecord other) {
            if (this.key.sameKey(other.key)) {
                return extendWith(other);
            }
            return false;
        }

        /**
         * Adds the other key's counts without checking that the keys match. The span widens only
         * when some count changed. Example: a span of 100 to 200 merged with 150 to 300 becomes
         * 100 to 300.
         */
        public boolean extendWith(TimedRecord other) {
            if (!this.key.addCounter(other.key)) {
                return false;
            }
            this.start = Math.min(this.start, other.start);
            this.end = Math.max(this.end, other.end);
            return true;
        }

        /**
         * Only moves the end later; an earlier value is ignored.
         */
        public void extendEnd(long end) {
            if (end > this.end) {
                this.end = end;
            }
        }
    }

    /**
     * Delivers tracker updates on one Handler's thread, using the tracker as the message token, so
     * each tracker has at most one pending callback.
     */
    public static abstract class Notifier {
        private final Handler handler;

        public abstract void fire(TrackerBase tracker);

        /**
         * The no-argument Handler binds to the calling thread's Looper, so this form needs a
         * thread that has one.
         */
        public Notifier() {
            handler = new Handler();
        }

        public Notifier(Handler handler) {
            this.handler = handler;
        }

        private synchronized void cancel(TrackerBase tracker) {
            this.handler.removeCallbacksAndMessages(tracker);
        }

        /**
         * Removes any earlier post for this tracker, then posts fire for the current uptime, so it
         * runs as soon as the queue reaches it.
         */
        private synchronized void schedule(final TrackerBase tracker) {
            cancel(tracker);
            this.handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    Notifier.this.fire(tracker);
                }
            }, tracker, SystemClock.uptimeMillis());
        }
    }

    /**
     * Holds the trackers that receive record batches and network events, in the order they were
     * added.
     */
    public static class ListenerList {
        private final List<TrackerBase> trackers = new ArrayList<>();

        /**
         * Every tracker is attached, and attach requires a non-null notifier. Only a tracker whose
         * window is unbounded, current or yet to start is kept for updates; one whose window has
         * passed gets no refreshes.
         */
        public void add(TrackerBase tracker, Notifier notifier) {
            Preconditions.check(!this.trackers.contains(tracker));
            if (notifier != null && (tracker.window == null || tracker.window.containsNow() || tracker.window.startsInFuture())) {
                this.trackers.add(tracker);
            }
            tracker.attach(notifier);
        }

        /**
         * Detaches first, which also cancels a queued callback, and then reports whether the
         * tracker was listed.
         */
        public boolean remove(TrackerBase tracker) {
            tracker.detach();
            return this.trackers.remove(tracker);
        }

        /**
         * Every tracker sees the same map. A tracker whose refresh returns false is removed
         * through the iterator, so iteration goes on; it stays attached to its notifier.
         */
        public void filterAll(Map<Long, List<TimedRecord>> records) {
            Iterator<TrackerBase> i = this.trackers.iterator();
            while (i.hasNext()) {
                if (!i.next().refresh(records)) {
                    i.remove();
                }
            }
        }

        /**
         * Each listed tracker gets the same snapshot; only trackers that override onEvent keep it.
         */
        public void dispatch(NetworkState.NetworkSnapshot event) {
            for (TrackerBase tracker : this.trackers) {
                tracker.onEvent(event);
            }

        }
    }

    public enum ProcessState {
        ANY,
        BACKGROUND,
        FOREGROUND;

        /**
         * A null state accepts both values.
         */
        public static boolean matches(ProcessState state, boolean foreground) {
            return state == null || state.accepts(foreground);
        }

        public boolean accepts(boolean foreground) {
            return this == ANY || (foreground && this == FOREGROUND) || (!foreground && this == BACKGROUND);
        }
    }

    public enum ToggleState {
        ANY,
        ON,
        OFF;

        public static boolean matches(ToggleState state, boolean on) {
            return state == null || state.accepts(on);
        }

        public boolean accepts(boolean on) {
            return this == ANY || (on && this == ON) || (!on && this == OFF);
        }
    }

    /**
     * Adds sent and pending bytes. Example: one counter with sent 100 and pending 20 plus one with
     * sent 50 gives 170.
     */
    public static long sumSent(Iterable<? extends TrafficCounter> list) {
        long total = 0;
        for (TrafficCounter counter : list) {
            total += counter.getSentAndPending();
        }
        return total;
    }

    /**
     * A counter that received less than it sent adds 0 rather than a negative amount.
     */
    public static long sumReceived(Iterable<? extends TrafficCounter> list) {
        long total = 0;
        for (TrafficCounter counter : list) {
            total += counter.getNetReceived();
        }
        return total;
    }
}
