/*
 * Describes which ConnectionEntry records to count, as up to three sets of allowed values plus a
 * process-state mode, where a null set means no restriction. The static factories fill the
 * protocol set from a fixed BlockingEntry group or a single value, turn an optional CarrierType
 * array into the category set and always pass ProcessState.ANY. matches tests one connection's
 * source against those sets in turn. The null-safe static getters and matchesFilter let callers
 * treat a null filter as matching everything.
 */
package com.opera.max.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TrafficFilter {
    /**
     * Allowed values of the source's getType(); null accepts any type, and the constructor turns
     * an empty set into null.
     */
    public final Set types;
    /**
     * Allowed values of the source's getProtocol(); null skips both this check and the categories
     * check in matches.
     */
    public final Set protocols;
    /**
     * Allowed values of the source's getCategory(), filled by the factories from CarrierType
     * arrays; only consulted when protocols is non-null.
     */
    public final Set categories;
    public final WebUsage.ProcessState matchMode;

    /**
     * Returns a one-element set holding categoryId, or null (no type restriction) when categoryId
     * is -3.
     */
    private static Set toTypeSet(int categoryId) {
        Set types = null;
        if (categoryId != -3) {
            types = new HashSet();
            types.add(categoryId);
        }
        return types;
    }

    public TrafficFilter(Set types, Set protocols, Set categories, WebUsage.ProcessState processState) {
        // An empty type set is stored as null, so it matches every type rather than none; all sets
        // are kept by reference, so later changes to them change what matches.
        this.types = (types == null || !types.isEmpty()) ? types : null;
        this.protocols = protocols;
        this.categories = categories;
        this.matchMode = processState;
    }

    public static boolean matchesFilter(TrafficFilter filter, ConnectionEntry connection) {
        // A null filter matches every connection.
        return filter == null || filter.matches(connection);
    }

    public static TrafficFilter createExcluding(int categoryId, NetworkState.CarrierType[] ids, Collection toExclude) {
        // Copies the full protocol group into a new set so that removeAll below edits only this
        // copy; a null toExclude keeps every protocol.
        Set filteredProtocols = new HashSet(new ArrayList(BlockingEntry.getAllTypes()));
        if (toExclude != null) {
            filteredProtocols.removeAll(toExclude);
        }
        // For example, with categoryId -3 and ids null the filter restricts only by protocol,
        // accepting every protocol except the excluded ones.
        return new TrafficFilter(toTypeSet(categoryId), filteredProtocols, ids == null ? null : new HashSet(Arrays.asList(ids)), WebUsage.ProcessState.ANY);
    }

    public static TrafficFilter createAll() {
        // Null types and categories with the full protocol group, so only protocol membership and
        // the ANY mode limit matches.
        return new TrafficFilter(null, BlockingEntry.getAllTypes(), null, WebUsage.ProcessState.ANY);
    }

    public static TrafficFilter createForType(int categoryId, NetworkState.CarrierType[] moduleTypes) {
        return new TrafficFilter(toTypeSet(categoryId), BlockingEntry.getAllTypes(), moduleTypes == null ? null : new HashSet(Arrays.asList(moduleTypes)), WebUsage.ProcessState.ANY);
    }

    /**
     * Like the factories that follow, a null ids array leaves categories null (any category) and
     * otherwise becomes a set of those carrier types.
     */
    public static TrafficFilter forFilterG(NetworkState.CarrierType[] ids) {
        Set ids2;
        if (ids == null) {
            ids2 = null;
        } else {
            ids2 = new HashSet(Arrays.asList(ids));
        }
        return new TrafficFilter(null, BlockingEntry.getAllTypes(), ids2, WebUsage.ProcessState.ANY);
    }

    public static TrafficFilter forFilterH(NetworkState.CarrierType[] ids) {
        Set ids2;
        if (ids == null) {
            ids2 = null;
        } else {
            ids2 = new HashSet(Arrays.asList(ids));
        }
        return new TrafficFilter(null, BlockingEntry.PRIMARY_TYPES, ids2, WebUsage.ProcessState.ANY);
    }

    public static TrafficFilter forFilterI(NetworkState.CarrierType[] ids) {
        Set ids2;
        if (ids == null) {
            ids2 = null;
        } else {
            ids2 = new HashSet(Arrays.asList(ids));
        }
        return new TrafficFilter(null, BlockingEntry.SECONDARY_TYPES, ids2, WebUsage.ProcessState.ANY);
    }

    public static WebUsage.ProcessState getMode(TrafficFilter filter) {
        return filter == null ? null : filter.matchMode;
    }

    public static Set getTypes(TrafficFilter filter) {
        return filter == null ? null : filter.types;
    }

    public static TrafficFilter forFilterO(NetworkState.CarrierType[] ids) {
        Set ids2 = ids == null ? null : new HashSet(Arrays.asList(ids));
        return new TrafficFilter(null, BlockingEntry.TERTIARY_TYPES, ids2, WebUsage.ProcessState.ANY);
    }

    public static TrafficFilter forFilterP(NetworkState.CarrierType[] ids) {
        Set ids2 = ids == null ? null : new HashSet(Arrays.asList(ids));
        return new TrafficFilter(null, BlockingEntry.TYPES_1_7, ids2, WebUsage.ProcessState.ANY);
    }

    public static TrafficFilter forFilterQ(NetworkState.CarrierType[] ids) {
        Set ids2 = ids == null ? null : new HashSet(Arrays.asList(ids));
        return new TrafficFilter(null, BlockingEntry.TYPES_9_5, ids2, WebUsage.ProcessState.ANY);
    }

    public static TrafficFilter forFilterR(NetworkState.CarrierType[] ids) {
        Set ids2 = ids == null ? null : new HashSet(Arrays.asList(ids));
        return new TrafficFilter(null, BlockingEntry.TYPES_2_8, ids2, WebUsage.ProcessState.ANY);
    }

    public static TrafficFilter forFilterS(NetworkState.CarrierType[] ids) {
        Set ids2 = ids == null ? null : new HashSet(Arrays.asList(ids));
        return new TrafficFilter(null, BlockingEntry.TYPES_10_6, ids2, WebUsage.ProcessState.ANY);
    }

    public static TrafficFilter forFilterT(NetworkState.CarrierType[] ids) {
        Set ids2 = ids == null ? null : new HashSet(Arrays.asList(ids));
        return new TrafficFilter(null, BlockingEntry.TYPE_4, ids2, WebUsage.ProcessState.ANY);
    }

    public static TrafficFilter forFilterU(NetworkState.CarrierType[] ids) {
        Set ids2 = ids == null ? null : new HashSet(Arrays.asList(ids));
        return new TrafficFilter(null, BlockingEntry.TYPE_3, ids2, WebUsage.ProcessState.ANY);
    }

    public static Set getProtocols(TrafficFilter filter) {
        return filter == null ? null : filter.protocols;
    }

    public static TrafficFilter forSingletonFourteen(NetworkState.CarrierType[] ids) {
        Set ids2 = ids == null ? null : new HashSet(Arrays.asList(ids));
        return new TrafficFilter(null, Collections.singleton(Integer.valueOf(14)), ids2, WebUsage.ProcessState.ANY);
    }

    public static TrafficFilter forSingletonThirteen(NetworkState.CarrierType[] ids) {
        Set ids2 = ids == null ? null : new HashSet(Arrays.asList(ids));
        return new TrafficFilter(null, Collections.singleton(13), ids2, WebUsage.ProcessState.ANY);
    }

    /** The requests that privacy protection blocked (the tertiary types). */
    public static TrafficFilter forProtected(NetworkState.CarrierType[] ids) {
        Set ids2 = ids == null ? null : new HashSet(Arrays.asList(ids));
        return new TrafficFilter(null, BlockingEntry.TERTIARY_TYPES, ids2, WebUsage.ProcessState.ANY);
    }

    /** The requests that went out exposed (the secondary types). */
    public static TrafficFilter forRisky(NetworkState.CarrierType[] ids) {
        Set ids2 = ids == null ? null : new HashSet(Arrays.asList(ids));
        return new TrafficFilter(null, BlockingEntry.SECONDARY_TYPES, ids2, WebUsage.ProcessState.ANY);
    }

    public static Set getCategories(TrafficFilter filter) {
        return filter == null ? null : filter.protocols;
    }

    public static Set getIds(TrafficFilter filter) {
        return filter == null ? null : filter.categories;
    }

    public boolean matches(ConnectionEntry connection) {
        // Checks type, then protocol, then category, then process mode, returning false at the
        // first failed check; a filter whose types holds only 5 rejects a source of type 7 before
        // anything else is looked at.
        if (this.types != null && !this.types.contains(connection.source.getType())) {
            return false;
        }
        if (this.protocols != null) {
            if (!this.protocols.contains(connection.source.getProtocol())) {
                return false;
            }
            // The category check sits inside the protocol branch, so a filter whose protocols is
            // null ignores categories.
            if (this.categories != null && !this.categories.contains(connection.source.getCategory())) {
                return false;
            }
        }
        if (!WebUsage.ProcessState.matches(this.matchMode, connection.source.getState())) {
            return false;
        }
        return true;
    }
}
