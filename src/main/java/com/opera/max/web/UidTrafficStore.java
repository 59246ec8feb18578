/*
 * Accumulates per-uid downstream byte counts from connection entries, split into a protected and
 * an unprotected counter set, and hands out decayed copies of them. update, driven through the
 * TimedTask base, counts only entries whose timestamp passes isAllowed and that match the filter.
 * add routes each action code into at most one risk counter and possibly one side counter. Readers
 * get snapshots that are cloned, optionally decayed by one domain unit, and dropped when no risk
 * counts remain, and every read ends with reset(). The map can be seeded only while the task is
 * disabled and empty, by takeStatsFrom or restore, which then call start.
 */
package com.opera.max.web;

import android.util.SparseArray;

import com.opera.max.util.Preconditions;
import com.opera.max.util.TimeSpan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class UidTrafficStore extends TimedTask {
    private final TrafficFilter filter;
    /**
     * Keyed by uid and replaced wholesale by takeStatsFrom and restore; every method that touches
     * it is synchronized or delegates to one that is.
     */
    private SparseArray<UidStats> uidStats = new SparseArray<>();

    public static class UidStats {
        /**
         * normal, medium and high are the risk counters summed by total; secondary, tertiary,
         * quaternary and domain are side counters filled only by specific action codes in add.
         */
        public static class TrafficCounters {
            public long normal;
            public long medium;
            public long high;
            public long secondary;
            public long tertiary;
            public long quaternary;
            /**
             * Set by decay so the domain unit is taken at most once per object; the copy
             * constructor leaves it false on the copy.
             */
            private boolean decayed;
            private long domain;
            /**
             * Fixed at construction; tells decay whether to classify action 13 (unprotected) or 14
             * (protected) when it chooses the counter to reduce.
             */
            private final boolean unprotected;

            public TrafficCounters(boolean unprotected) {
                this.unprotected = unprotected;
            }

            public TrafficCounters(TrafficCounters from) {
                unprotected = from.unprotected;
                normal = from.normal;
                medium = from.medium;
                high = from.high;
                secondary = from.secondary;
                domain = from.domain;
                tertiary = from.tertiary;
                quaternary = from.quaternary;
            }

            // Decays the domain counter once and subtracts the removed amount from the matching risk counter.
            private void decay() {
                // Because of this flag, repeated calls do nothing, so snapshot can decay a clone
                // without taking two units.
                if (!decayed) {
                    decayed = true;

                    long savedDomain = domain;
                    domain = decrementClamped(domain);

                    // The local holds the amount removed: 1 when domain was at least 1, otherwise
                    // 0. For example, domain 5 becomes 4 and removes 1, while domain 0 stays 0 and
                    // nothing else changes.
                    long decayed = savedDomain - domain;
                    if (decayed != 0) {
                        // Only one risk counter is reduced, chosen by how BlockingEntry classifies
                        // this side's domain action. The result is clamped at 0, so a high count
                        // of 0 stays 0 instead of becoming -1.
                        if ((unprotected && BlockingEntry.isUnprotectedHigh(13))
                                || (!unprotected && BlockingEntry.isProtectedHigh(14))) {
                            high = Math.max(0, high - decayed);
                        } else if ((unprotected && BlockingEntry.isUnprotectedMedium(13))
                                || (!unprotected && BlockingEntry.isProtectedMedium(14))) {
                            medium = Math.max(0, medium - decayed);
                        } else if ((unprotected && BlockingEntry.isUnprotectedNormal(13))
                                || (!unprotected && BlockingEntry.isProtectedNormal(14))) {
                            normal = Math.max(0, normal - decayed);
                        }
                    }
                }
            }

            public long domainValue() {
                // Before decay has run, this reports what decay would leave without changing the
                // field; for example, a domain of 1 reads as 0 either way.
                return decayed ? domain : decrementClamped(domain);
            }

            public long total() {
                // Side counters are not included, so a uid with only secondary, tertiary,
                // quaternary or domain counts has a total of 0.
                return normal + medium + high;
            }

            public boolean hasTraffic() {
                // True only when the domain counter is still positive after the one-unit decay, so
                // a domain count of 1 reports no traffic.
                return domainValue() > 0;
            }
        }

        public final int uid;

        public final TrafficCounters protectedCounters;

        public final TrafficCounters unprotectedCounters;

        public UidStats(int uid, int action, long value) {
            this.uid = uid;
            this.protectedCounters = new TrafficCounters(false);
            this.unprotectedCounters = new TrafficCounters(true);
            add(action, value);
        }

        public UidStats(int uid, TrafficCounters protectedCounters, TrafficCounters unprotectedCounters) {
            this.uid = uid;
            this.protectedCounters = new TrafficCounters(protectedCounters);
            this.unprotectedCounters = new TrafficCounters(unprotectedCounters);
        }

        private void decay() {
            protectedCounters.decay();
            unprotectedCounters.decay();
        }

        @Override
        public UidStats clone() {
            // Goes through the copying constructor, so the clone's counters can be decayed without
            // touching the stored ones.
            return new UidStats(this.uid, this.protectedCounters, this.unprotectedCounters);
        }

        public void add(int action, long value) {

            // At most one of the six risk counters receives the bytes, decided by BlockingEntry's
            // predicates in this order; an action matching none of them adds to no risk counter.
            if (BlockingEntry.isProtectedNormal(action)) {
                this.protectedCounters.normal += value;
            } else if (BlockingEntry.isProtectedMedium(action)) {
                this.protectedCounters.medium += value;
            } else if (BlockingEntry.isProtectedHigh(action)) {
                this.protectedCounters.high += value;
            } else if (BlockingEntry.isUnprotectedNormal(action)) {
                this.unprotectedCounters.normal += value;
            } else if (BlockingEntry.isUnprotectedMedium(action)) {
                this.unprotectedCounters.medium += value;
            } else if (BlockingEntry.isUnprotectedHigh(action)) {
                this.unprotectedCounters.high += value;
            }

            // Separately from the risk routing above, some codes also feed a side counter: 3, 5, 9
            // and 13 go to the unprotected set, and 4, 6, 10 and 14 to the protected set; other
            // codes add nothing here.
            switch (action) {
                case 3:
                    this.unprotectedCounters.tertiary += value;
                    break;
                case 4:
                    this.protectedCounters.tertiary += value;
                    break;
                case 5:
                    this.unprotectedCounters.secondary += value;
                    break;
                case 6:
                    this.protectedCounters.secondary += value;
                    break;
                case 9:
                    this.unprotectedCounters.quaternary += value;
                    break;
                case 10:
                    this.protectedCounters.quaternary += value;
                    break;
                case 13:
                    this.unprotectedCounters.domain += value;
                    break;
                case 14:
                    this.protectedCounters.domain += value;
                    break;
            }
        }
    }

    public static long decrementClamped(long value) {
        // For example, 7 gives 6, 1 gives 0, and 0 or any negative value gives 0.
        return (value > 1) ? (value - 1) : 0;
    }

    private static UidStats snapshot(UidStats value, boolean decay) {
        UidStats snapshot = value.clone();
        if (decay) {
            snapshot.decay();
        }
        // A uid whose risk totals are both 0 after decay is left out of the results even if its
        // side counters, such as domain, are nonzero.
        if (snapshot.protectedCounters.total() > 0 || snapshot.unprotectedCounters.total() > 0) {
            return snapshot;
        }
        return null;
    }

    public UidTrafficStore(TimeSpan duration, TrafficFilter filter) {
        super(duration);
        this.filter = filter;
    }

    public synchronized void takeStatsFrom(UidTrafficStore other) {
        // The store must be disabled and empty. The array is moved, not copied, and the source
        // gets a fresh empty one, so the two stores never share entries.
        Preconditions.check(!isEnabled() && uidStats.size() == 0);
        if (!isEnabled()) {
            uidStats = other.uidStats;
            other.uidStats = new SparseArray<>();
            start();
        }
    }

    @Override
    protected synchronized boolean update(Map<Long, List<ConnectionEntry>> connectionEntries) {
        // A disabled store ignores the batch but still returns true.
        if (!isEnabled()) {
            return true;
        }

        boolean newEntry = false;
        boolean newData = false;
        boolean allEntriesAllowed = true;
        for (Map.Entry<Long, List<ConnectionEntry>> timestampEntry : connectionEntries.entrySet()) {
            // Timestamps rejected by isAllowed are skipped and make the method return false.
            if (isAllowed(timestampEntry.getKey())) {
                for (ConnectionEntry connectionEntry : timestampEntry.getValue()) {
                    if (TrafficFilter.matchesFilter(filter, connectionEntry)) {
                        int uid = connectionEntry.source.getUid();
                        int action = connectionEntry.source.getAction();
                        long downStreamBytes = connectionEntry.source.getDownStreamBytes();
                        // Entries with no downstream bytes neither create a uid entry nor count as
                        // new data.
                        if (downStreamBytes > 0) {
                            UidStats uidStat = uidStats.get(uid);
                            if (uidStat == null) {
                                uidStats.put(uid, new UidStats(uid, action, downStreamBytes));
                                newEntry = true;
                            } else {
                                uidStat.add(action, downStreamBytes);
                            }
                            newData = true;
                        }
                    }
                }
            } else {
                allEntriesAllowed = false;
            }
        }

        // markFinished runs only when a uid was seen for the first time; scheduleNext runs
        // whenever any bytes were counted.
        if (newEntry) {
            markFinished();
        }

        if (newData) {
            scheduleNext();
        }
        return allEntriesAllowed;
    }

    public SparseArray<UidStats> getUidStats(boolean includeNeverEnabled) {
        return getUidStats(includeNeverEnabled, true);
    }

    /**
     * Each included uid is snapshotted under the lock, so callers get copies they can read without
     * holding it. Uids for which AppManager.isNoUid is true are skipped unless includeNeverEnabled
     * is set.
     */
    public synchronized SparseArray<UidStats> getUidStats(boolean includeNeverEnabled, boolean decayed) {
        SparseArray<UidStats> array = new SparseArray<>(uidStats.size());
        for (int i = 0; i < uidStats.size(); i++) {
            int uid = uidStats.keyAt(i);
            if (includeNeverEnabled || !AppManager.isNoUid(uid)) {
                UidStats uidStat = snapshot(uidStats.valueAt(i), decayed);
                if (uidStat != null) {
                    array.put(uid, uidStat);
                }
            }
        }
        // reset() runs after every read, including one that returns an empty array.
        reset();
        return array;
    }

    public List<UidStats> getStatsList(boolean includeNeverEnabled) {
        return getStatsList(includeNeverEnabled, true);
    }

    /**
     * Uses the same filtering and snapshot rules as getUidStats, but returns a list in ascending
     * uid order without the uid keys.
     */
    public synchronized List<UidStats> getStatsList(boolean includeNeverEnabled, boolean decayed) {
        List<UidStats> statsList = new ArrayList<>(uidStats.size());
        for (int i = 0; i < uidStats.size(); i++) {
            if (includeNeverEnabled || !AppManager.isNoUid(uidStats.keyAt(i))) {
                UidStats uidStat = snapshot(uidStats.valueAt(i), decayed);
                if (uidStat != null) {
                    statsList.add(uidStat);
                }
            }
        }
        reset();
        return statsList;
    }

    public synchronized void restore(SparseArray<UidStats> uidStats) {
        // The given array becomes the store's own map without copying, so later updates also
        // change the caller's array.
        Preconditions.check(!isEnabled() && this.uidStats.size() == 0);
        if (!isEnabled()) {
            this.uidStats = uidStats;
            start();
        }
    }

    public static class UidStatsComparator implements Comparator<UidStats> {

        public enum SortKey {
            PROTECTED_REQUESTS,

            NORMAL_REQUESTS,

            MEDIUM_RISK_REQUESTS,

            HIGH_RISK_REQUESTS,

            MEDIUM_RISK_PROTECTED_REQUESTS,

            DOMAIN_PROTECTED_REQUESTS,

            DOMAIN_UNPROTECTED_REQUESTS,

            NORMAL_REQUESTS_PROTECTED,

            HIGH_RISK_PROTECTED_REQUESTS,

            EXPOSED_REQUESTS,
        }

        private final SortKey key;
        /**
         * Any value other than ASCENDING gives descending order.
         */
        private final com.opera.max.util.Clock.SortOrder order;

        public UidStatsComparator(SortKey key, com.opera.max.util.Clock.SortOrder order) {
            this.key = key;
            this.order = order;
        }

        private static int compareValues(com.opera.max.util.Clock.SortOrder order, long lhsVal, long rhsVal) {
            // Descending order comes from swapping the arguments, not from negating the result.
            return order == com.opera.max.util.Clock.SortOrder.ASCENDING
                    ? com.opera.max.util.Clock.compareLongs(lhsVal, rhsVal)
                    : com.opera.max.util.Clock.compareLongs(rhsVal, lhsVal);
        }

        public int compareStats(UidStats lhs, UidStats rhs) {
            // Keys with PROTECTED as a separate word read protectedCounters, and the rest,
            // including DOMAIN_UNPROTECTED_REQUESTS, read unprotectedCounters. PROTECTED_REQUESTS
            // and EXPOSED_REQUESTS compare total(). The domain keys read the raw domain field,
            // which on decayed snapshots already holds the decayed value.
            switch (key) {

                case PROTECTED_REQUESTS:
                    return compareValues(order, lhs.protectedCounters.total(), rhs.protectedCounters.total());
                case NORMAL_REQUESTS_PROTECTED:
                    return compareValues(order, lhs.protectedCounters.normal, rhs.protectedCounters.normal);
                case MEDIUM_RISK_PROTECTED_REQUESTS:
                    return compareValues(order, lhs.protectedCounters.medium, rhs.protectedCounters.medium);
                case HIGH_RISK_PROTECTED_REQUESTS:
                    return compareValues(order, lhs.protectedCounters.high, rhs.protectedCounters.high);
                case DOMAIN_PROTECTED_REQUESTS:
                    return compareValues(order, lhs.protectedCounters.domain, rhs.protectedCounters.domain);
                case NORMAL_REQUESTS:
                    return compareValues(order, lhs.unprotectedCounters.normal, rhs.unprotectedCounters.normal);
                case MEDIUM_RISK_REQUESTS:
                    return compareValues(order, lhs.unprotectedCounters.medium, rhs.unprotectedCounters.medium);
                case HIGH_RISK_REQUESTS:
                    return compareValues(order, lhs.unprotectedCounters.high, rhs.unprotectedCounters.high);
                case DOMAIN_UNPROTECTED_REQUESTS:
                    return compareValues(order, lhs.unprotectedCounters.domain, rhs.unprotectedCounters.domain);
                case EXPOSED_REQUESTS:
                    return compareValues(order, lhs.unprotectedCounters.total(), rhs.unprotectedCounters.total());
                default:
                    return compareValues(order, lhs.unprotectedCounters.high, rhs.unprotectedCounters.high);

            }
        }

        @Override
        public int compare(UidStats lhs, UidStats rhs) {
            return compareStats(lhs, rhs);
        }
    }
}
