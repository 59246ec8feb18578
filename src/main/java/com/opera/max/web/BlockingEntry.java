/*
 * Holds one counter keyed by type, subtype, carrier and flag, and classifies integer request types
 * into fixed sets. The static block builds the literal sets first, then derives PRIMARY_TYPES,
 * SECONDARY_TYPES and TERTIARY_TYPES from KNOWN_TYPES, so KNOWN_TYPES must be assigned before
 * those build calls run. bytes is the one non-final field, and setBytes and addBytes both refuse
 * negative input. The getters at the end are aliases for the same four key fields and the count.
 */
package com.opera.max.web;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BlockingEntry {
    public static final Set ALL_TYPES;
    public static final Set KNOWN_TYPES;
    public static final Set PRIMARY_TYPES;
    public static final Set SECONDARY_TYPES;
    public static final Set TERTIARY_TYPES;
    public static final Set TYPES_1_7;
    public static final Set TYPES_9_5;
    public static final Set TYPES_2_8;
    public static final Set TYPES_10_6;
    public static final Set TYPE_4;
    public static final Set TYPE_3;
    protected final NetworkState.CarrierType carrier;
    protected final boolean flag;
    protected final int type;
    protected final int subtype;
    protected long bytes;

    static {
        // ALL_TYPES adds 0, 15 and 16 to the known types, and 11 and 12 are in neither set.
        List asList = Arrays.asList(new Integer[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 13, 14, 15, 16});
        ALL_TYPES = new HashSet(asList);
        List asList2 = Arrays.asList(new Integer[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 13, 14});
        KNOWN_TYPES = new HashSet(asList2);
        List asList3 = Arrays.asList(new Integer[]{1, 7});
        TYPES_1_7 = new HashSet(asList3);
        List asList4 = Arrays.asList(new Integer[]{2, 8});
        TYPES_2_8 = new HashSet(asList4);
        List asList5 = Arrays.asList(new Integer[]{4});
        TYPE_4 = new HashSet(asList5);
        List asList6 = Arrays.asList(new Integer[]{3});
        TYPE_3 = new HashSet(asList6);
        List asList7 = Arrays.asList(new Integer[]{10, 6});
        TYPES_10_6 = new HashSet(asList7);
        List asList8 = Arrays.asList(new Integer[]{9, 5});
        TYPES_9_5 = new HashSet(asList8);
        // The derived sets come out as PRIMARY {2, 8}, SECONDARY {2, 3, 5, 8, 9, 13} and TERTIARY
        // {1, 4, 6, 7, 10, 14}.
        PRIMARY_TYPES = buildPrimaryTypes();
        SECONDARY_TYPES = buildSecondaryTypes();
        TERTIARY_TYPES = buildTertiaryTypes();
    }

    /**
     * bytes starts at 0 and setBytes accepts only a non-negative value, so a negative j leaves an
     * empty entry.
     */
    public BlockingEntry(int i, int i2, long j, NetworkState.CarrierType carrierType, boolean z) {
        this.type = i;
        this.subtype = i2;
        this.carrier = carrierType;
        this.flag = z;
        setBytes(j);
    }

    public BlockingEntry(com.opera.max.web.BlockingEntry entry) {
        this.type = entry.type;
        this.subtype = entry.subtype;
        this.carrier = entry.carrier;
        this.flag = entry.flag;
        setBytes(entry.bytes);
    }

    /**
     * Maps each tertiary type to its secondary partner and returns any other type unchanged: 1 to
     * 2, 4 to 3, 6 to 5, 7 to 8, 10 to 9 and 14 to 13, plus 12 to 11. For example,
     * toLegacyType(10) is 9 and toLegacyType(5) is 5.
     */
    public static int toLegacyType(int type) {
        if (type != 1) {
            if (type != 4) {
                if (type != 10) {
                    if (type != 12) {
                        if (type != 14) {
                            if (type != 6) {
                                if (type != 7) {
                                    return type;
                                }
                                return 8;
                            }
                            return 5;
                        }
                        return 13;
                    }
                    return 11;
                }
                return 9;
            }
            return 3;
        }
        return 2;
    }

    public static Set getAllTypes() {
        return ALL_TYPES;
    }

    public static Set getKnownTypes() {
        return KNOWN_TYPES;
    }

    /**
     * Each builder filters KNOWN_TYPES by its predicate, so a type outside KNOWN_TYPES never
     * enters a derived set.
     */
    private static Set buildSecondaryTypes() {
        HashSet hashSet = new HashSet();
        for (Integer num : (Set<Integer>) KNOWN_TYPES) {
            if (isSecondaryType(num.intValue())) {
                hashSet.add(num);
            }
        }
        return hashSet;
    }

    private static Set buildTertiaryTypes() {
        HashSet hashSet = new HashSet();
        for (Integer num : (Set<Integer>) KNOWN_TYPES) {
            if (isTertiaryType(num.intValue())) {
                hashSet.add(num);
            }
        }
        return hashSet;
    }

    private static Set buildPrimaryTypes() {
        HashSet hashSet = new HashSet();
        for (Integer num : (Set<Integer>) KNOWN_TYPES) {
            if (isPrimaryType(num.intValue())) {
                hashSet.add(num);
            }
        }
        return hashSet;
    }

    public static boolean isSecondaryType(int i) {
        return i == 2 || i == 3 || i == 5 || i == 8 || i == 9 || i == 13;
    }

    /**
     * Secondary types without 9/5 and 3/13 leave only 2 and 8.
     */
    public static boolean isPrimaryType(int i) {
        return isSecondaryType(i) && !isTypeNineOrFive(i) && !isTypeThreeOrThirteen(i);
    }

    public static boolean isTypeThreeOrThirteen(int i) {
        return i == 3 || i == 13;
    }

    public static boolean isTypeNineOrFive(int i) {
        return i == 9 || i == 5;
    }

    public static boolean isTypeTenOrSix(int i) {
        return i == 10 || i == 6;
    }

    public static boolean isTertiaryType(int i) {
        return i == 1 || i == 4 || i == 6 || i == 7 || i == 10 || i == 14;
    }

    /**
     * Tertiary types without 10/6 and 4/14 leave only 1 and 7.
     */
    public static boolean isPureTertiaryType(int i) {
        return isTertiaryType(i) && !isTypeTenOrSix(i) && !isTypeFourOrFourteen(i);
    }

    public static boolean isTypeFourOrFourteen(int i) {
        return i == 4 || i == 14;
    }

    /*
     * Request kinds, as the type sets above pair them: content 1/2 (background 7/8), trackers
     * 3/4 (background 13/14) and ads 5/6 (background 9/10). Types 0, 11, 12, 15 and 16 are not
     * counted.
     */
    public static boolean isCountable(int type) {
        return KNOWN_TYPES.contains(type);
    }

    public static boolean isContentType(int type) {
        return TYPES_1_7.contains(type) || TYPES_2_8.contains(type);
    }

    public static boolean isTrackerType(int type) {
        return isTypeThreeOrThirteen(type) || isTypeFourOrFourteen(type);
    }

    public static boolean isAdType(int type) {
        return isTypeNineOrFive(type) || isTypeTenOrSix(type);
    }

    public static boolean isBackgroundType(int type) {
        return type == 7 || type == 8 || type == 9 || type == 10 || type == 13 || type == 14;
    }

    /**
     * Maps a background type to its foreground partner of the same kind and block state; any
     * other type is returned unchanged.
     */
    public static int toForegroundType(int type) {
        switch (type) {
            case 7: return 1;
            case 8: return 2;
            case 9: return 5;
            case 10: return 6;
            case 13: return 3;
            case 14: return 4;
            default: return type;
        }
    }

    /*
     * Risk levels of the request types: protected (blocked) types are the tertiary ones, exposed
     * (let through) types the secondary ones, paired as toLegacyType pairs them. Trackers and
     * their domains (3/4, 13/14) are high risk, 5/6 and 9/10 medium, 1/2 and 7/8 normal.
     */
    public static boolean isProtectedHigh(int type) {
        return isTypeFourOrFourteen(type);
    }

    public static boolean isUnprotectedHigh(int type) {
        return isTypeThreeOrThirteen(type);
    }

    public static boolean isProtectedMedium(int type) {
        return isTypeTenOrSix(type);
    }

    public static boolean isUnprotectedMedium(int type) {
        return isTypeNineOrFive(type);
    }

    public static boolean isProtectedNormal(int type) {
        return isPureTertiaryType(type);
    }

    public static boolean isUnprotectedNormal(int type) {
        return isPrimaryType(type);
    }

    /**
     * The Exposed and Low checks are aliases of the Unprotected, Protected and Normal checks, so
     * both names give the same answer for every type.
     */
    public static boolean isExposedHigh(int type) {
        return isUnprotectedHigh(type);
    }

    public static boolean isExposedMedium(int type) {
        return isUnprotectedMedium(type);
    }

    public static boolean isProtectedLow(int type) {
        return isProtectedNormal(type);
    }

    public static boolean isExposedLow(int type) {
        return isUnprotectedNormal(type);
    }

    /**
     * Accepts every value below 17, including negatives, and does not require membership in
     * ALL_TYPES, so 11 and 12 pass.
     */
    public static boolean isValidType(int i) {
        return i < 17;
    }

    /**
     * Only positive amounts are added, and the result says whether the count changed, so adding 0
     * returns false.
     */
    public boolean addBytes(long j) {
        if (j <= 0) {
            return false;
        }
        this.bytes += j;
        return true;
    }

    /**
     * Does not compare keys; sameKey is the separate check for that.
     */
    public boolean addFrom(com.opera.max.web.BlockingEntry entry) {
        return addBytes(entry.getBytes());
    }

    /**
     * Compares all four key fields and ignores the count.
     */
    public boolean sameKey(com.opera.max.web.BlockingEntry entry) {
        return this.type == entry.type && this.subtype == entry.subtype && this.carrier == entry.carrier && this.flag == entry.flag;
    }

    /**
     * Compares the carrier only; type, subtype and flag are ignored.
     */
    public boolean matchesSnapshot(NetworkState.NetworkSnapshot networkSnapshot) {
        return this.carrier == networkSnapshot.carrier;
    }

    public int getType() {
        return this.type;
    }

    public NetworkState.CarrierType getCarrier() {
        return this.carrier;
    }

    public long getBytes() {
        return this.bytes;
    }

    public int getSubtype() {
        return this.subtype;
    }

    public boolean isFlag() {
        return this.flag;
    }

    /**
     * Tests the subtype, not the type, against the tertiary set.
     */
    public boolean isTertiary() {
        return isTertiaryType(this.subtype);
    }

    public boolean isEmpty() {
        return this.bytes == 0;
    }

    /**
     * Rejects negative values and returns false when the value is unchanged, so true means the
     * stored count actually changed.
     */
    public boolean setBytes(long j) {
        if (j < 0 || this.bytes == j) {
            return false;
        }
        this.bytes = j;
        return true;
    }

    /** The record's app (its type). */
    public int getAppId() {
        return this.type;
    }

    /**
     * Same value as getAppId.
     */
    public int getUid() {
        return this.type;
    }

    /** The kind of request or block (its subtype). */
    public int getBlockingType() {
        return this.subtype;
    }

    /**
     * getAction and getProtocol both return the subtype, like getBlockingType.
     */
    public int getAction() {
        return this.subtype;
    }

    public int getProtocol() {
        return this.subtype;
    }

    public NetworkState.CarrierType getCategory() {
        return this.carrier;
    }

    /** The count (its bytes). */
    public long getCount() {
        return this.bytes;
    }

    /**
     * Same count as getCount.
     */
    public long getDownStreamBytes() {
        return this.bytes;
    }

    /** Whether the app was in the foreground (its flag). */
    public boolean isForeground() {
        return this.flag;
    }

    /**
     * Same flag as isForeground.
     */
    public boolean getState() {
        return this.flag;
    }
}
