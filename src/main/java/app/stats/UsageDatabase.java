/*
 * Keeps per-app traffic counters, network-state snapshots and blocking counts in SQLite tables,
 * and reads them back as totals or as records grouped by time bucket. Writes go through upsert
 * methods. Each one checks a small in-memory cache and then runs an existence query. It inserts a
 * new row when none matches the key and bucket, and otherwise adds the new amounts to the existing
 * row with an UPDATE. Traffic is spread over four tables, chosen by the compression flag and by
 * isFreeCarrier of the carrier. The read methods turn a UsageFilter into up to four per-table
 * queries, each with a WHERE clause from buildTrafficWhere, and merge the results. Enum and
 * boolean values are stored as small integers through to/from helpers, and onUpgrade migrates
 * older schemas one version at a time.
 */
package app.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.opera.max.util.Preconditions;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.BlockingEntry;
import com.opera.max.web.TrafficFilter;
import com.opera.max.web.ConnectionEntry;
import com.opera.max.web.NetworkState;
import com.opera.max.web.NetworkState.CarrierType;
import com.opera.max.web.NetworkState.NetworkSnapshot;
import com.opera.max.web.NetworkState.RoamingState;
import com.opera.max.web.NetworkState.SavingsMode;
import com.opera.max.web.UidTrafficStore.UidStats;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebUsage.ProcessState;
import com.opera.max.web.WebUsage.TimedRecord;
import com.opera.max.web.WebUsage.ToggleState;
import com.opera.max.web.WebUsage.UsageFilter;
import com.opera.max.web.WebUsage.TrafficKey;
import com.opera.max.web.WebUsage.TrafficCounter;
import com.opera.max.web.WebUsage.UidCounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * getReadableDatabase, getWritableDatabase and close come from DatabaseHelper. The two caches are
 * per-instance state, so their shortcuts only help while the same UsageDatabase object keeps being
 * used, and no method in this class removes entries from them.
 */
public class UsageDatabase extends DatabaseHelper {
    // Remembers the last time bucket written per traffic key so repeated writes can skip the existence query.
    private static class TrafficCacheEntry {
        public final int appId;
        /**
         * carrier, roaming, foreground and time are mutable because upsertTraffic reuses an entry
         * whose final fields match and overwrites these four with the latest written network and
         * bucket.
         */
        public NetworkState.CarrierType carrier;
        public NetworkState.RoamingState roaming;
        public boolean foreground;
        /**
         * The final fields (appId, compressed, savings, appSavings, covert) are the identity that
         * upsertTraffic searches on, so there is at most one entry per combination of them.
         */
        public final boolean compressed;
        public final boolean savings;
        public final boolean appSavings;
        public final boolean covert;
        /**
         * Start of the bucket last written or confirmed for this key; a write with the same time,
         * carrier, roaming and foreground skips the database lookup.
         */
        public long time;

        public TrafficCacheEntry(int id, NetworkState.CarrierType carrier, NetworkState.RoamingState roaming, boolean foreground, boolean compressed, boolean savings, boolean appSavings, boolean covert, long time) {
            this.appId = id;
            this.carrier = carrier;
            this.roaming = roaming;
            this.foreground = foreground;
            this.compressed = compressed;
            this.savings = savings;
            this.appSavings = appSavings;
            this.covert = covert;
            this.time = time;
        }
    }

    // Remembers the last time bucket written per blocking key so repeated writes can skip the existence query.
    private static class BlockingCacheEntry {
        /**
         * All four final fields must match in upsertBlocking; only time is replaced when the same
         * key is written for a new bucket.
         */
        public final int appId;
        public final int type;
        public final int carrier;
        public final boolean foreground;
        /**
         * Bucket time last inserted or found in the blocking table for this key.
         */
        public long time;

        public BlockingCacheEntry(int id, int type, int carrier, boolean foreground, long time) {
            this.appId = id;
            this.type = type;
            this.carrier = carrier;
            this.foreground = foreground;
            this.time = time;
        }
    }

    /**
     * Holds TrafficCacheEntry objects and is searched linearly in upsertTraffic; entries are added
     * when a row is found or inserted.
     */
    private List trafficCache;
    /**
     * Holds BlockingCacheEntry objects, searched linearly by upsertBlocking in the same way.
     */
    private List blockingCache;

    public UsageDatabase(Context context) {
        super(context);
        this.trafficCache = new ArrayList();
        this.blockingCache = new ArrayList();
    }

    /**
     * Runs one SELECT against the table chosen by compressed and unmetered, filtered by
     * buildTrafficWhere, and adds each row to map as a TimedRecord under its bucket time.
     * Compressed tables have an original column and no savings column; uncompressed tables are the
     * reverse, which is why there are two column lists.
     */
    private void loadTrafficRows(Map map, Set ids, TimeSpan timeSpan, boolean compressed, boolean unmetered, Set<Integer> carriers, Set<Integer> roamings, WebUsage.ProcessState matchMode, NetworkState.SavingsMode savingsMode, WebUsage.ToggleState appState) {
        TrafficKey key;
        String where = buildTrafficWhere(ids, timeSpan, carriers, roamings, matchMode, compressed, savingsMode, appState);
        // The WHERE text holds literal values and no placeholders, so the selection arguments are
        // null; it is appended after fillTableName because only the base query carries %TABLE%.
        Cursor cursor = getReadableDatabase().rawQuery(fillTableName(compressed ? "SELECT appid, time, fu_time, lu_time, carrier, roaming, fg, covert_state, received, original, sent FROM %TABLE%" : "SELECT appid, time, fu_time, lu_time, carrier, roaming, fg, covert_state, savings, received, sent FROM %TABLE%", tableName(compressed, unmetered)) + where, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    long time = cursor.getLong(cursor.getColumnIndex("time"));
                    long firstTime = cursor.getLong(cursor.getColumnIndex("fu_time"));
                    long lastTime = cursor.getLong(cursor.getColumnIndex("lu_time"));
                    // First- and last-use times are clamped into [start, end - 1] of the span.
                    // Example: span 1000..2000 with fu_time 900 and lu_time 2500 gives firstTime
                    // max(min(900,1999),1000)=1000 and lastTime max(min(2500,1999),1000)=1999.
                    if (timeSpan != null) {
                        firstTime = Math.max(Math.min(firstTime, timeSpan.getEnd() - 1), timeSpan.getStart());
                        lastTime = Math.max(Math.min(lastTime, timeSpan.getEnd() - 1), timeSpan.getStart());
                    }
                    long received = cursor.getLong(cursor.getColumnIndex("received"));
                    // Uncompressed tables store no original size, so original is set equal to
                    // received for those rows.
                    long original = compressed ? cursor.getLong(cursor.getColumnIndex("original")) : received;
                    long sent = cursor.getLong(cursor.getColumnIndex("sent"));
                    int flags;
                    // Rows from compressed tables always get flags 3. For uncompressed rows the
                    // stored savings code is unpacked: 0 gives flagsOf(false,false), 1 gives
                    // flagsOf(true,false) and 3 gives flagsOf(true,true).
                    if (compressed) {
                        flags = 3;
                    } else {
                        int savings = cursor.getInt(cursor.getColumnIndex("savings"));
                        flags = TrafficKey.flagsOf(savings == 1 || savings == 3, savings == 3);
                    }
                    // The stored integers are decoded through carrierFromInt, roamingFromInt,
                    // isForegroundInt and covertFromInt. A carrier or roaming value outside 0..2
                    // reaches Preconditions.check(false).
                    key = new TrafficKey(cursor.getInt(cursor.getColumnIndex("appid")), carrierFromInt(cursor.getInt(cursor.getColumnIndex("carrier"))), roamingFromInt(cursor.getInt(cursor.getColumnIndex("roaming"))), isForegroundInt(cursor.getInt(cursor.getColumnIndex("fg"))), covertFromInt(cursor.getInt(cursor.getColumnIndex("covert_state"))), flags, received, original, sent);
                    // addTo files the record under the row's bucket time, so rows from all four
                    // tables that are passed the same map share buckets.
                    new TimedRecord(firstTime, lastTime, key, false).addTo(map, time, false);
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed in finally, so it is released even when decoding a row throws.
            cursor.close();
        }
    }

    /**
     * Returns one counter for all rows of a single table that match the filter. SQLite SUM over no
     * rows yields NULL, which Android's cursor reads as 0, so an empty match returns zeros. The
     * else branch covers a cursor with no row at all.
     */
    private TrafficCounter sumTraffic(Set ids, TimeSpan timeSpan, boolean compressed, boolean unmetered, Set<Integer> carriers, Set<Integer> roamings, WebUsage.ProcessState matchMode, NetworkState.SavingsMode savingsMode, WebUsage.ToggleState appState) {
        long received = 0;
        long original = 0;
        String where = buildTrafficWhere(ids, timeSpan, carriers, roamings, matchMode, compressed, savingsMode, appState);
        // Only compressed tables have an original column, so the uncompressed query omits it and
        // original falls back to received below.
        Cursor cursor = getReadableDatabase().rawQuery(fillTableName(compressed ? "SELECT SUM(received) AS received, SUM(original) AS original, SUM(sent) AS sent FROM %TABLE%" : "SELECT SUM(received) AS received, SUM(sent) AS sent FROM %TABLE%", tableName(compressed, unmetered)) + where, null);
        long sent;
        try {
            if (cursor.moveToFirst()) {
                received = cursor.getLong(cursor.getColumnIndex("received"));
                if (compressed) {
                    original = cursor.getLong(cursor.getColumnIndex("original"));
                } else {
                    original = received;
                }
                sent = cursor.getLong(cursor.getColumnIndex("sent"));
            } else {
                sent = 0;
            }
        } finally {
            cursor.close();
        }
        return new TrafficCounter(received, original, sent);
    }

    /**
     * Converts roaming states to their stored integers for buildTrafficWhere. A null array and an
     * empty array both give null, which buildTrafficWhere treats as "no roaming filter".
     */
    private Set roamingSet(NetworkState.RoamingState[] roamingStates) {
        Set roamingSet = null;
        if (roamingStates != null) {
            roamingSet = new HashSet();
            for (Enum<NetworkState.RoamingState> roamingState : roamingStates) {
                roamingSet.add(roamingToInt((NetworkState.RoamingState)roamingState));
            }
        }
        // A set that stayed empty is turned into null so that callers see a single "unfiltered"
        // value.
        if (roamingSet == null) return roamingSet;
        if (!roamingSet.isEmpty()) return roamingSet;
        return null;
    }

    /**
     * Replaces every %TABLE% occurrence, not just the first.
     */
    private static String fillTableName(String string, String string2) {
        return string.replace("%TABLE%", string2);
    }

    /**
     * Picks one of four traffic tables. Example: tableName(false, true) gives
     * free_traffic_uncompressed. The writers pass isFreeCarrier(carrier) as unmetered, so Wi-Fi
     * and other carriers go to the free_ tables and cellular to the others.
     */
    public static String tableName(boolean compressed, boolean unmetered) {
        String ret;
        if (compressed) {
            ret = unmetered ? "free_traffic_compressed" : "traffic_compressed";
        } else {
            ret = unmetered ? "free_traffic_uncompressed" : "traffic_uncompressed";
        }
        return ret;
    }

    /**
     * Paired with timeArgs: both are empty or null together, so the number of placeholders always
     * matches the number of arguments. The range is half-open, with the end excluded.
     */
    private String whereTimeClause(TimeSpan timeSpan) {
        String ret = "";
        if (timeSpan != null) {
            ret = " WHERE time >= ? AND time < ?";
        }
        return ret;
    }

    /**
     * Returns the span start and end as strings in placeholder order, or null when there is no
     * span, which rawQuery accepts as "no arguments".
     */
    private String[] timeArgs(TimeSpan timeSpan) {
        String[] ret = null;
        String start;
        String end;

        if (timeSpan != null) {
            String[] tmp_ret = new String[2];
            start = Long.toString(timeSpan.getStart());
            end = Long.toString(timeSpan.getEnd());
            tmp_ret[0] = start;
            tmp_ret[1] = end;
            ret = tmp_ret;
        }
        return ret;
    }

    /**
     * Writes a new blocking row whose count is the entry's count. SQLiteDatabase.insert returns -1
     * on failure, so false means no row was added.
     */
    private boolean insertBlocking(long time, ConnectionEntry entry) {
        ContentValues values = new ContentValues();

        values.put("appid", entry.source.getAppId());
        values.put("blocking_type", entry.source.getBlockingType());
        values.put("carrier", carrierToInt(entry.source.getCarrier()));
        values.put("fg", foregroundToInt(entry.source.isForeground()));
        values.put("time", time);
        values.put("blocking_count", entry.source.getCount());
        return getWritableDatabase().insert("blocking", null, values) != -1;
    }

    /**
     * Tries upsertTraffic first, which inserts a whole new row when none exists for this key and
     * bucket and then returns true. A false result means a row for the bucket already exists (or
     * the cache says so), so the amounts are added to it with an UPDATE. A thrown SQLException at
     * either stage becomes a false result.
     */
    private boolean updateCompressedTraffic(long time, TimedRecord record) {
        boolean bSuccess;
        try {
            bSuccess = upsertTraffic(time, record);
        } catch (SQLException e) {
            return false;
        }
        if (bSuccess) {
            return true;
        }
        // Uses the same table choice as insertTraffic, so the UPDATE targets the table where the
        // row was written.
        String table_name = tableName(true, isFreeCarrier(record.key.getCarrier()));
        try {
            // MIN/MAX widen the row's first/last-use window and the counters are added in place.
            // Compressed tables have no savings column, so the WHERE has no savings condition,
            // unlike the uncompressed variant.
            String updateString = "UPDATE " + table_name + " SET fu_time = MIN(fu_time, ?), lu_time = MAX(lu_time, ?), received = received + ?, original = original + ?, sent = sent + ?" + " WHERE appid = ? AND time = ? AND carrier = ? AND roaming = ? AND fg = ? AND covert_state = ?";
            // Both window bounds are raised to at least the bucket start. Example: time 3600,
            // record start 3500, end 3700 gives start "3600" and end "3700".
            String start = Long.toString(Math.max(time, record.getStart()));
            String end = Long.toString(Math.max(time, record.getEnd()));
            // getSent is stored in received and getPending in sent, the same pairing insertTraffic
            // writes, so inserted and updated rows hold the same quantities.
            String received = Long.toString(record.key.getSent());
            String original = Long.toString(record.key.getOriginal());
            String sent = Long.toString(record.key.getPending());

            String appId = Integer.toString(record.key.getAppId());
            String utcTime = Long.toString(time);
            String netCarrier = Integer.toString(carrierToInt(record.key.getCarrier()));

            String roaming = Integer.toString(roamingToInt(record.key.getRoaming()));
            String fForeground = Integer.toString(foregroundToInt(record.key.isForeground()));
            String state = Integer.toString(covertFlagToInt(record.key.isCovert()));

            // Bind order must match the placeholders: five SET values (start, end, received,
            // original, sent) followed by the six WHERE values.
            getWritableDatabase().execSQL(updateString, new String[]{start, end, received, original, sent, appId, utcTime, netCarrier, roaming, fForeground, state});
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Builds a complete row for a key and bucket that has no row yet. fu_time and lu_time take the
     * record's start and end as given, while the UPDATE path raises them to at least time.
     */
    private boolean insertTraffic(long time, TimedRecord record) {
        int netCarrier = carrierToInt(record.key.getCarrier());
        int roaming = roamingToInt(record.key.getRoaming());
        int foreground = foregroundToInt(record.key.isForeground());

        int covert = covertFlagToInt(record.key.isCovert());

        ContentValues values = new ContentValues();
        values.put("appid", record.key.getAppId());
        values.put("time", time);
        values.put("fu_time", record.getStart());
        values.put("lu_time", record.getEnd());
        values.put("carrier", netCarrier);
        values.put("roaming", roaming);
        values.put("fg", foreground);
        values.put("covert_state", covert);
        values.put("received", record.key.getSent());

        // Compressed rows store the original size. Uncompressed rows store the savings code from
        // savingsToInt instead, because each table has only one of these columns.
        if (record.key.isCompressed()) {
            values.put("original", record.key.getOriginal());
        } else {
            values.put("savings", savingsToInt(record.key.isSavingsOn(), record.key.isAppSavings()));
        }

        values.put("sent", record.key.getPending());

        // The table is chosen from the key's own compression flag and carrier, matching the lookup
        // in upsertTraffic.
        String table_name = tableName(record.key.isCompressed(), isFreeCarrier(record.key.getCarrier()));

        return getWritableDatabase().insert(table_name, null, values) != -1;
    }

    /**
     * Same flow as updateCompressedTraffic, for uncompressed tables: upsertTraffic inserts when no
     * row exists, otherwise an UPDATE adds received and sent. There is no original column here,
     * and savings is part of the row's identity.
     */
    private boolean updateUncompressedTraffic(long time, TimedRecord record) {
        boolean bSuccess;
        try {
            bSuccess = upsertTraffic(time, record);
        } catch (SQLException ex) {
            return false;
        }

        if (bSuccess)
            return true;
        
        String table_name = tableName(false, isFreeCarrier(record.key.getCarrier()));

        try {
            // savings appears in the WHERE clause because rows with different savings codes in the
            // same bucket are kept as separate rows.
            String updateString = "UPDATE " + table_name + " SET fu_time = MIN(fu_time, ?), lu_time = MAX(lu_time, ?), received = received + ?, sent = sent + ?"
                                + " WHERE appid = ? AND time = ? AND carrier = ? AND roaming = ? AND fg = ? AND savings = ? AND covert_state = ?";

            String start = Long.toString(Math.max(time, record.getStart()));
            String end = Long.toString(Math.max(time, record.getEnd()));
            String received = Long.toString(record.key.getSent());
            String sent = Long.toString(record.key.getPending());
            String appId = Integer.toString(record.key.getAppId());
            String utcTime = Long.toString(time);
            String netCarrier = Integer.toString(carrierToInt(record.key.getCarrier()));

            String roaming = Integer.toString(roamingToInt(record.key.getRoaming()));
            String fForeground = Integer.toString(foregroundToInt(record.key.isForeground()));
            // state holds the savings code and covert holds the covert flag. The array must keep
            // savings before covert_state to match the placeholder order.
            String state = Integer.toString(savingsToInt(record.key.isSavingsOn(), record.key.isAppSavings()));
            String covert = Integer.toString(covertFlagToInt(record.key.isCovert()));
            getWritableDatabase().execSQL(updateString, new String[] { start, end, received, sent, appId, utcTime, netCarrier, roaming, fForeground, state, covert });
            return true;
        } catch (SQLException ex2) {
            return false;
        }
    }

    /**
     * Reads bit 0 of the states table's covert_state column. insertState writes 0 or 1 through
     * covertToInt, so the bit equals the stored value.
     */
    private static boolean covertFromBits(int carrierInt) {
        boolean bTrue;

        if ((carrierInt & 1) != 0) {
            bTrue = true;
        } else {
            bTrue = false;
        }
        return bTrue;
    }

    /**
     * CARRIER_CELLULAR sets ret to 0 and then falls through into the shared break, while
     * CARRIER_OTHER and CARRIER_WIFI keep 1. The result is false only for cellular, and true
     * selects the free_ tables.
     */
    private static boolean isFreeCarrier(CarrierType carrier) {
        int ret = 1;
        
        switch (carrier) {
            case CARRIER_CELLULAR: {
                ret = 0;
            }
            case CARRIER_OTHER:
            case CARRIER_WIFI:
                break;
        }
        
        if (ret == 0)
            return false;
        
        return true;
    }

    /**
     * Inverse of roamingToInt: 0 unknown, 1 home, 2 abroad. Any other stored value calls
     * Preconditions.check(false), and ROAMING_UNKNOWN is returned if that call returns.
     */
    private static RoamingState roamingFromInt(int carrierInt) {
        RoamingState roamingState;

        switch (carrierInt) {
            case 0 :
                roamingState = RoamingState.ROAMING_UNKNOWN;
                break;
            case 1 :
                roamingState = RoamingState.ROAMING_HOME;
                break;
            case 2 :
                roamingState = RoamingState.ROAMING_ABROAD;
                break;
            default:
                Preconditions.check(false);
                roamingState = RoamingState.ROAMING_UNKNOWN;
        }
        return roamingState;
    }

    /**
     * Stored roaming codes, which must stay in step with roamingFromInt and with existing rows.
     */
    private static int roamingToInt(RoamingState roamingState) {
        int ret;

        switch (roamingState) {
            case ROAMING_UNKNOWN: {
                ret = 0;
                break;
            }
            case ROAMING_HOME: {
                ret = 1;
                break;
            }
            case ROAMING_ABROAD: {
                ret = 2;
                break;
            }
            default: {
                ret = 0;
                Preconditions.check(false);
            }
        }
        return ret;
    }

    // Stored savings column: 0 = off, 1 = savings on, 3 = savings and app savings on.
    private static int savingsToInt(boolean savings_mode, boolean app_savings_mode) {
        // App savings only counts when savings is on: (false, true) returns 0, (true, false)
        // returns 1 and (true, true) returns 3. Code 2 is never produced, which buildTrafficWhere
        // relies on when it matches 1 or 3.
        int ret = savings_mode ? 1 : 0;
        if (ret == 0) {
            return ret;
        }
        return app_savings_mode ? 3 : ret;
    }

    /**
     * Reads bit 0 of the states table's savings column, as written by combineSavings. This differs
     * from the 0/1/3 codes in the traffic tables.
     */
    private static boolean isSavingsOn(int savingsModeInt) {
        boolean bSavingsOn;

        if ((savingsModeInt & 1) != 0) {
            bSavingsOn = true;
        } else {
            bSavingsOn = false;
        }
        return bSavingsOn;
    }

    /**
     * Tests the bit with value 8 that combineSavings sets for app savings. Example: a stored 9
     * gives savings on and app savings on.
     */
    private static boolean isSavingsAppOn(int savingsModeInt) {
        boolean bAppOn;

        if ((savingsModeInt & 8) != 0) {
            bAppOn = true;
        } else {
            bAppOn = false;
        }
        return bAppOn;
    }

    /**
     * Packs the states-table savings value as bit flags: savings is 1 and app savings is 8, so
     * (true, true) gives 9 and (false, true) gives 8.
     */
    private static int combineSavings(boolean savings, boolean app) {
        int mode = savings ? 1 : 0;

        mode |= (app ? 8 : 0);
        return mode;
    }

    /**
     * Migrates step by step from oldVersion. Schemas at version 8 or older are dropped and rebuilt
     * with createTrafficTables, and the method returns. From 9 upward, each block applies one
     * change and increments version, so a single call chains 9 up to 14 in order.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        int version = oldVersion;

        // Versions 6 and older also drop two legacy tables and then fall into the full rebuild
        // below.
        if (oldVersion <= 6) {
            db.execSQL("DROP TABLE IF EXISTS apps_usage");
            db.execSQL("DROP TABLE IF EXISTS apps_usage_uncompressed");
        }

        if (version <= 8) {
            db.execSQL("DROP TABLE IF EXISTS states");
            db.execSQL("DROP TABLE IF EXISTS " + tableName(false, false));
            db.execSQL("DROP TABLE IF EXISTS " + tableName(true, false));
            db.execSQL("DROP TABLE IF EXISTS " + tableName(false, true));
            db.execSQL("DROP TABLE IF EXISTS " + tableName(true, true));
            createTrafficTables(db);
            return;
        }

        if (version == 9) {
            db.execSQL("ALTER TABLE states add column cobranding text;");
            // Existing states rows get the text value '0' in the new cobranding column.
            db.execSQL("UPDATE states set cobranding='" + 0 + "';");
            version = 10;
        }

        if (version == 10) {
            // Only free_traffic_uncompressed is reset, to savingsToInt(false, false), which is 0.
            String savings = Integer.toString(savingsToInt(false, false));
            db.execSQL("UPDATE " + tableName(false, true) + " set savings=" + savings + ";");
            version = 11;
        }

        if (version == 11) {
            db.execSQL("ALTER TABLE states add column covert_state integer not null default 0;");
            // The old blocking schema has no carrier or fg columns; steps 13 and 14 add them so
            // upgraded and fresh databases end with the same columns.
            createBlockingTable(db, true);
            version = 12;
        }

        if (version == 12) {
            db.execSQL("ALTER TABLE " + tableName(false, false) + " add column covert_state integer not null default 0;");
            db.execSQL("ALTER TABLE " + tableName(false, true) + " add column covert_state integer not null default 0;");
            db.execSQL("ALTER TABLE " + tableName(true, false) + " add column covert_state integer not null default 0;");
            db.execSQL("ALTER TABLE " + tableName(true, true) + " add column covert_state integer not null default 0;");
            version = 13;
        }

        if (version == 13) {
            // Existing blocking rows default to the stored code for CARRIER_WIFI, which is 2.
            db.execSQL("ALTER TABLE blocking add column carrier integer not null default " + carrierToInt(CarrierType.CARRIER_WIFI) + ";");
            version = 14;
        }

        if (version == 14) {
            // Existing blocking rows default to background (0).
            db.execSQL("ALTER TABLE blocking add column fg integer not null default " + foregroundToInt(false) + ";");
        }

    }

    /**
     * Returns true only when a new row was inserted carrying the entry's count; false tells
     * upsertBlockingRecord to add the count to an existing row. Example: a first write at time 100
     * finds no cache entry and no row, inserts, caches and returns true. A second write at 100
     * hits the cache and returns false at once. A write at 200 finds the entry, queries, inserts,
     * and sets its time to 200.
     */
    private boolean upsertBlocking(long time, ConnectionEntry entry) {
        int id = entry.source.getAppId();
        int type = entry.source.getBlockingType();
        int carrier = carrierToInt(entry.source.getCarrier());
        boolean fg = entry.source.isForeground();

        BlockingCacheEntry foundEntry = null;
        Iterator it = blockingCache.iterator();
        while (it.hasNext()) {
            BlockingCacheEntry cacheEntry = (BlockingCacheEntry)it.next();

            // A same-key entry with the same time proves the row exists, so the database lookup is
            // skipped.
            if (cacheEntry.appId == id && cacheEntry.type == type && cacheEntry.carrier == carrier && cacheEntry.foreground == fg) {
                if (cacheEntry.time == time)
                    return false;
                foundEntry = cacheEntry;
                break;
            }
        }

        int updateRequired = 0;
        boolean bInserted = false;

        // The existence check uses the same five columns as the UPDATE in upsertBlockingRecord, so
        // "found" here means that UPDATE will match.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT _id FROM blocking WHERE appid = ? AND blocking_type = ? AND carrier = ? AND fg = ? AND time = ?",
            new String[]{Integer.toString(id), Integer.toString(type), Integer.toString(carrier), Integer.toString(foregroundToInt(fg)), Long.toString(time)});
        if (cursor.getCount() > 0) {
            updateRequired = 1;
        }
        cursor.close();
        if (updateRequired == 0) {
            bInserted = insertBlocking(time, entry);
            updateRequired = bInserted ? 1 : 0;
        }


        // The cache is updated when the row was found or inserted; after a failed insert it stays
        // unchanged, so the next call queries again.
        if (updateRequired > 0) {
            if (foundEntry != null) {
                foundEntry.time = time;
            } else {
                blockingCache.add(new BlockingCacheEntry(id, type, carrier, fg, time));
            }
        }
        return bInserted;
    }

    /**
     * Returns true only when it inserted a new row holding the record's amounts; false sends the
     * caller to its UPDATE. The cache is searched by appId, compressed, savings, appSavings and
     * covert. The shortcut needs time, carrier, roaming and foreground to match too; otherwise the
     * found entry is overwritten after the lookup. Example: Wi-Fi at 100, then cellular at 100,
     * then Wi-Fi at 100 again. The third write misses the cache shortcut, but its query finds the
     * Wi-Fi row, so no insert happens.
     */
    private boolean upsertTraffic(long time, TimedRecord record) {
        int id = record.key.getAppId();
        CarrierType carrier = record.key.getCarrier();
        RoamingState roaming = record.key.getRoaming();
        boolean foreground = record.key.isForeground();
        boolean compressed = record.key.isCompressed();
        boolean savingsMode = record.key.isSavingsOn();
        boolean appSavingsMode = record.key.isAppSavings();
        boolean covert = record.key.isCovert();

        TrafficCacheEntry foundEntry = null;

        Iterator it = trafficCache.iterator();
        while (it.hasNext()) {
            TrafficCacheEntry cacheEntry = (TrafficCacheEntry)it.next();

            if (cacheEntry.appId == id && cacheEntry.compressed == compressed && cacheEntry.savings == savingsMode && cacheEntry.appSavings == appSavingsMode && cacheEntry.covert == covert) {
                if (cacheEntry.time == time && cacheEntry.carrier == carrier && cacheEntry.roaming == roaming && cacheEntry.foreground == foreground)
                    return false;
                foundEntry = cacheEntry;
                break;
            }
        }

        int updateRequired = 0;
        boolean bInserted = false;
        // The table choice must match insertTraffic and the caller's UPDATE, or existing rows
        // would not be found.
        String table_name = tableName(compressed, isFreeCarrier(carrier));
        int netCarrier = carrierToInt(carrier);
        int netRoaming = roamingToInt(roaming);
        int fForeground = foregroundToInt(foreground);
        int state = covertFlagToInt(covert);

        Cursor cursor = null;
        // Compressed tables have no savings column, so their lookup leaves savings out;
        // uncompressed lookups include the savings code.
        if (compressed) {
            String queryString = "SELECT _id FROM " + table_name + " WHERE appid = ? AND time = ? AND carrier = ? AND roaming = ? AND fg = ? AND covert_state = ?";
            cursor = getReadableDatabase().rawQuery(queryString, new String[] { Integer.toString(id), Long.toString(time), Integer.toString(netCarrier), Integer.toString(netRoaming), Integer.toString(fForeground), Integer.toString(state) });
        } else {
            String queryString = "SELECT _id FROM " + table_name + " WHERE appid = ? AND time = ? AND carrier = ? AND roaming = ? AND fg = ? AND savings = ? AND covert_state = ?";
            SQLiteDatabase db = getReadableDatabase();
            String encSavings = Integer.toString(savingsToInt(savingsMode, appSavingsMode));
            cursor = db.rawQuery(queryString, new String[] { Integer.toString(id), Long.toString(time), Integer.toString(netCarrier), Integer.toString(netRoaming), Integer.toString(fForeground), encSavings, Integer.toString(state) });
        }

        // Any matching row counts; the insert is skipped so the caller adds to that row rather
        // than creating a duplicate.
        if (cursor.getCount() > 0) {
            updateRequired = 1;
        }
        cursor.close();

        if (updateRequired == 0) {
            bInserted = insertTraffic(time, record);
            updateRequired = bInserted ? 1 : 0;
        }
        // The cache is refreshed only after a confirmed row, so a failed insert leaves no entry
        // that would wrongly skip the next query.
        if (updateRequired > 0) {
            if (foundEntry != null) {
                foundEntry.time = time;
                foundEntry.carrier = carrier;
                foundEntry.roaming = roaming;
                foundEntry.foreground = foreground;
            } else {
                trafficCache.add(new TrafficCacheEntry(id, carrier, roaming, foreground, compressed, savingsMode, appSavingsMode, covert, time));
            }
        }

        return bInserted;
    }

    /**
     * Stored carrier codes: 0 other, 1 cellular, 2 Wi-Fi. Any other value calls
     * Preconditions.check(false) and falls back to CARRIER_OTHER if that returns.
     */
    private static CarrierType carrierFromInt(int carrierInt) {
        CarrierType carrierType;

        switch (carrierInt) {
            case 0: {
                carrierType = CarrierType.CARRIER_OTHER;
                break;
            }
            case 1: {
                carrierType = CarrierType.CARRIER_CELLULAR;
                break;
            }
            case 2: {
                carrierType = CarrierType.CARRIER_WIFI;
                break;
            }
            default: {
                Preconditions.check(false);
                carrierType = CarrierType.CARRIER_OTHER;
            }
        }
        return carrierType;
    }

    /**
     * Inverse of carrierFromInt. Its codes are also compiled into the WHERE text and the upgrade
     * default, so changing them changes how existing rows are read.
     */
    private static int carrierToInt(CarrierType carrierType) {
        int type;

        switch (carrierType) {
            case CARRIER_CELLULAR: {
                type = 1;
                break;
            }
            case CARRIER_OTHER: {
                type = 0;
                break;
            }
            case CARRIER_WIFI: {
                type = 2;
                break;
            }
            default: {
                type = 0;
                Preconditions.check(false);
            }
        }
        return type;
    }

    /**
     * Writes 1 for covert and 0 otherwise; insertState uses it for the states table.
     */
    private static int covertToInt(boolean bCovert) {
        int covertInt = 1;

        if (!bCovert) {
            covertInt = 0;
        }
        return covertInt;
    }

    /**
     * Only an exact 1 counts as covert when reading traffic rows; every other value reads as
     * false.
     */
    private static boolean covertFromInt(int covertInt) {
        boolean bCovert;
        
        switch (covertInt) {
            case 1 : {
                bCovert = true;
                break;
            }
            default: {
                bCovert = false;
            }
        }
        return bCovert;
    }

    /**
     * Same 0/1 mapping as covertToInt; used for traffic rows in inserts, lookups and updates.
     */
    private static int covertFlagToInt(boolean covert) {
        int result = 0;

        if (covert) {
            result = 1;
        }
        return result;
    }

    /**
     * Builds a WHERE clause for the blocking table with values written in as literals, so the
     * queries pass null arguments. Pieces are joined with AND in this order: ids, types, carriers,
     * fg, time. Example: uids {5}, state FOREGROUND and span 0..10 give " WHERE (appid = 5) AND
     * (fg = 1) AND (time >= 0 AND time < 10)". With no filters it returns an empty string, so
     * every row matches.
     */
    private String buildBlockingWhere(Set<Integer> uids, Set<Integer> blockingTypes, Set<CarrierType> carriers, ProcessState state, TimeSpan timeSpan) {
        String result;
        int i = 0;
        List pieces = new ArrayList(2);
        if (uids != null) {
            List uidExpressions = new ArrayList<>(uids.size());
            Iterator it = uids.iterator();
            while (it.hasNext()) {
                uidExpressions.add("appid = " + Integer.toString(((Integer) it.next()).intValue()));
            }
            pieces.add("(" + TextUtils.join(" OR ", uidExpressions) + ")");
        }
        // A null or empty type set adds no condition, leaving all blocking types included.
        if (!(blockingTypes == null || blockingTypes.isEmpty())) {
            List typesExpressions = new ArrayList<>(blockingTypes.size());
            Iterator it = blockingTypes.iterator();
            while (it.hasNext()) {
                typesExpressions.add("blocking_type = " + Integer.toString(((Integer) it.next()).intValue()));
            }
            pieces.add("(" + TextUtils.join(" OR ", typesExpressions) + ")");
        }
        if (!(carriers == null || carriers.isEmpty())) {
            Iterator<CarrierType> cit = carriers.iterator();
            StringBuilder carrs = new StringBuilder();
            carrs.append("(");
            while (cit.hasNext()) {
                // Carriers arrive as enums here and are converted with carrierToInt, unlike
                // buildTrafficWhere, which receives codes that are already converted.
                String carrierStr = Integer.toString(carrierToInt(cit.next()));
                carrs.append("carrier = ");
                carrs.append(carrierStr);
                if (cit.hasNext()) {
                    carrs.append(" OR ");
                }
            }
            carrs.append(")");
            pieces.add(carrs.toString());
        }
        // ANY or null adds no fg condition; FOREGROUND matches 1 and any other state matches 0.
        if (!(state == null || state == ProcessState.ANY)) {
            int param = 0;
            if (state == ProcessState.FOREGROUND) {
                param = 1;
            }
            pieces.add("(fg = " + String.valueOf(param) + ")");
        }
        if (timeSpan != null) {
            pieces.add("(time >= " + Long.toString(timeSpan.getStart()) + " AND time < " + Long.toString(timeSpan.getEnd()) + ")");
        }
        StringBuilder sb = new StringBuilder();
        if (!pieces.isEmpty()) {
            sb.append(" WHERE ");
            while (i < pieces.size()) {
                sb.append((String) pieces.get(i));
                i++;
                if (i < pieces.size()) {
                    sb.append(" AND ");
                }
            }
        }
        result = sb.toString();
        return result;
    }

    /**
     * old selects the schema without carrier and fg, which onUpgrade then extends column by
     * column; fresh databases get the full schema directly. The time index serves the range
     * filters used by every blocking query.
     */
    private static void createBlockingTable(SQLiteDatabase db, boolean old) {
        String tableSchema;
        if (old) {
            tableSchema = "create table blocking ( _id integer primary key autoincrement, time integer not null, appid integer not null, blocking_type integer not null, blocking_count integer not null);";
        } else {
            tableSchema = "create table blocking ( _id integer primary key autoincrement, time integer not null, appid integer not null, blocking_type integer not null, blocking_count integer not null, carrier integer not null, fg integer not null);";
        }
        db.execSQL(tableSchema);
        db.execSQL("create index time_blocking_index on blocking ( time ) ");
    }

    /**
     * Builds the traffic WHERE clause with literal values in this order: ids, time, carriers,
     * roamings, fg, covert, savings. carriers and roamings already hold stored codes from
     * carrierSet and roamingSet. A null or empty set adds no condition.
     */
    private String buildTrafficWhere(Set ids, TimeSpan span, Set<Integer> carriers, Set<Integer> roamings, WebUsage.ProcessState mode, boolean compressed, NetworkState.SavingsMode savingsMode, WebUsage.ToggleState covert) {
        int i = 0;
        List pieces = new ArrayList(4);

        if (ids != null) {
            List idExpressions = new ArrayList(ids.size());
            Iterator idit = ids.iterator();
            while (idit.hasNext()) {
                idExpressions.add("appid = " + Integer.toString(((Integer) idit.next()).intValue()));
            }
            pieces.add("(" + TextUtils.join(" OR ", idExpressions) + ")");
        }
        if (span != null) {
            pieces.add("(time >= " + Long.toString(span.getStart()) + " AND time < " + Long.toString(span.getEnd()) + ")");
        }

        if (!(carriers == null || carriers.isEmpty())) {
            Iterator cit = carriers.iterator();
            StringBuilder carrs = new StringBuilder();
            carrs.append("(");
            while (cit.hasNext()) {
                String carrierStr = ((Integer) cit.next()).toString();
                carrs.append("carrier = ");
                carrs.append(carrierStr);
                if (cit.hasNext()) {
                    carrs.append(" OR ");
                }
            }
            carrs.append(")");
            pieces.add(carrs.toString());
        }
        if (!(roamings == null || roamings.isEmpty())) {
            Iterator rit = roamings.iterator();
            StringBuilder rams = new StringBuilder();
            rams.append("(");
            while (rit.hasNext()) {
                String roamingStr = ((Integer) rit.next()).toString();
                rams.append("roaming = ");
                rams.append(roamingStr);
                if (rit.hasNext()) {
                    rams.append(" OR ");
                }
            }
            rams.append(")");
            pieces.add(rams.toString());
        }
        if (!(mode == null || mode == ProcessState.ANY)) {
            int param = 0;
            if (mode == ProcessState.FOREGROUND) {
                param = 1;
            }
            pieces.add("(fg = " + String.valueOf(param) + ")");
        }
        // ToggleState.ON matches covert_state 1; any other non-ANY state matches 0.
        if (covert != null && covert != ToggleState.ANY) {
            int param = 0;
            if (covert == ToggleState.ON) {
                param = 1;
            }
            pieces.add("(covert_state = " + String.valueOf(param) + ")");
        }

        int savings;
        // Only uncompressed tables have a savings column, so compressed queries never get a
        // savings condition. ON matches codes 1 and 3, which is every row written with savings on,
        // with or without app savings. OFF_OR_APP_SAVINGS_DISABLED matches 0 and 3, and any
        // remaining non-IGNORE mode matches 0.
        if ((savingsMode != SavingsMode.IGNORE) && !compressed) {
            if (savingsMode == SavingsMode.ON_AND_APP_SAVINGS_ON) {
                savings = 1;
                pieces.add("(savings = " + String.valueOf(savings) + ")");
            } else if (savingsMode == SavingsMode.ON) {
                pieces.add("(savings = 3 OR savings = 1)");
            } else if (savingsMode == SavingsMode.OFF_OR_APP_SAVINGS_DISABLED) {
                pieces.add("(savings = 3 OR savings = 0)");
            } else {
                savings = 0;
                pieces.add("(savings = " + String.valueOf(savings) + ")");
            }
        }

        // The pieces are joined with AND after a single WHERE; with no pieces the result is empty
        // and the query covers the whole table.
        StringBuilder sb = new StringBuilder();
        if (!pieces.isEmpty()) {
            sb.append(" WHERE ");
            while (i < pieces.size()) {
                sb.append((String)pieces.get(i));
                ++i;
                if (i >= pieces.size()) continue;
                sb.append(" AND ");
            }
        }
        return sb.toString();
    }

    /**
     * savings holds combineSavings bit flags, and covert_state holds covertToInt output, read back
     * by loadStates.
     */
    private static void createStatesTable(SQLiteDatabase database) {
        database.execSQL("create table states ( _id integer primary key autoincrement, time integer not null, carrier integer not null, roaming integer not null, savings integer not null, cobranding text, covert_state integer not null);");
        database.execSQL("create index time_states_index on states ( time ) ");
    }

    /**
     * Creates the states table, the current blocking schema and all four traffic tables, each with
     * a time index. The two compressed tables have an original column and the two uncompressed
     * tables a savings column. The column sets must match what the insert and update paths write.
     */
    public static void createTrafficTables(SQLiteDatabase db) {
        String sql;
        createStatesTable(db);
        createBlockingTable(db, false);
        sql = "create table %TABLE% ( _id integer primary key autoincrement, appid integer not null, time integer not null, fu_time integer not null, lu_time integer not null, carrier integer, roaming integer default 0, fg integer default 0, covert_state integer default 0, received integer default 0, original integer default 0, sent integer default 0);";

        db.execSQL(fillTableName(sql, tableName(true, false)));
        db.execSQL("create index time_compressed_index on traffic_compressed ( time ) ");
        sql = "create table %TABLE% (_id integer primary key autoincrement, appid integer not null, time integer not null, fu_time integer not null, lu_time integer not null, carrier integer, roaming integer default 0, fg integer default 0, covert_state integer default 0, savings integer default 0, received integer default 0, sent integer default 0);";
        db.execSQL(fillTableName(sql, tableName(false, false)));
        db.execSQL("create index time_uncompressed_index on traffic_uncompressed ( time ) ");

        sql = "create table %TABLE% ( _id integer primary key autoincrement, appid integer not null, time integer not null, fu_time integer not null, lu_time integer not null, carrier integer, roaming integer default 0, fg integer default 0, covert_state integer default 0, received integer default 0, original integer default 0, sent integer default 0);";
        db.execSQL(fillTableName(sql, tableName(true, true)));
        db.execSQL("create index time_free_compressed_index on free_traffic_compressed ( time ) ");
        sql = "create table %TABLE% (_id integer primary key autoincrement, appid integer not null, time integer not null, fu_time integer not null, lu_time integer not null, carrier integer, roaming integer default 0, fg integer default 0, covert_state integer default 0, savings integer default 0, received integer default 0, sent integer default 0);";
        db.execSQL(fillTableName(sql, tableName(false, true)));
        db.execSQL("create index time_free_uncompressed_index on free_traffic_uncompressed ( time ) ");
    }

    /**
     * Only an exact 1 is foreground; any other stored value reads as background.
     */
    private static boolean isForegroundInt(int fgInt) {
        boolean isForeground;
        switch (fgInt) {
            case 1 : {
                isForeground = true;
                break;
            }
            default: {
                isForeground = false;
            }
        }
        return isForeground;
    }

    /**
     * Writes 1 for foreground and 0 for background, the codes that buildTrafficWhere and
     * buildBlockingWhere compare against.
     */
    private static int foregroundToInt(boolean isForeground) {
        int fgInt = 1;
        if (!isForeground) {
            fgInt = 0;
        }
        return fgInt;
    }

    /**
     * Sums one table per app with GROUP BY appid and merges the result into totals. Callers run
     * this for up to four tables into the same array, so an app may already have a counter, which
     * is then increased instead of replaced.
     */
    private void loadAppTotals(SparseArray totals, Set ids, TimeSpan timeSpan, boolean compressed, boolean unmetered, Set<Integer> carriers, Set<Integer> roamings, ProcessState mode, NetworkState.SavingsMode savingsMode, ToggleState appState) {
        String where = buildTrafficWhere(ids, timeSpan, carriers, roamings, mode, compressed, savingsMode, appState);
        String baseQuery = "SELECT appid, SUM(received) AS received, SUM(original) AS original, SUM(sent) AS sent FROM %TABLE%";
        if (!compressed) {
            baseQuery = "SELECT appid, SUM(received) AS received, SUM(sent) AS sent FROM %TABLE%";
        }
        // GROUP BY goes after the WHERE text, so it applies only to the filtered rows.
        String query = baseQuery + where + " GROUP BY appid";
        Cursor cursor = getReadableDatabase().rawQuery(fillTableName(query, tableName(compressed, unmetered)), null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("appid"));
                    long received = cursor.getLong(cursor.getColumnIndex("received"));
                    long original = received;
                    if (compressed) {
                        original = cursor.getLong(cursor.getColumnIndex("original"));
                    }
                    long sent = cursor.getLong(cursor.getColumnIndex("sent"));
                    UidCounter counter = (UidCounter) totals.get(id);
                    if (counter == null) {
                        totals.append(id, new UidCounter(id, received, original, sent));
                    } else {
                        counter.add(received, original, sent);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Keeps the carriers whose isFreeCarrier result equals unmetered, as stored codes. Example:
     * {WIFI, CELLULAR} gives {2} for true and {1} for false. A null array, or no carrier on that
     * side, gives null.
     */
    private static Set carrierSet(NetworkState.CarrierType[] carriers, boolean unmetered) {
        Set uemeteredSet = null;
        if (carriers != null) {
            uemeteredSet = new HashSet();
            for (NetworkState.CarrierType carrier : carriers) {
                boolean isFree = isFreeCarrier(carrier);
                if (unmetered && isFree || (!unmetered && !isFree)) {
                    uemeteredSet.add(carrierToInt(carrier));
                }
            }
        }
        if (uemeteredSet == null) return uemeteredSet;
        if (!uemeteredSet.isEmpty()) return uemeteredSet;
        return null;
    }

    /**
     * Sums traffic over up to four tables. Calls with compressed=true run only when includeMetered
     * is set, and calls with compressed=false only when includeUnmetered is set. The second
     * boolean chooses the free_ tables, paired with the carrier set built for that side.
     */
    public TrafficCounter sumTotals(TimeSpan timeSpan, UsageFilter filter) {
        TrafficCounter counters = new TrafficCounter(0, 0, 0);
        Set uids = UsageFilter.uidsOf(filter);
        boolean includeMetered = UsageFilter.includesMetered(filter);
        boolean includeUnmetered = UsageFilter.includesUnmetered(filter);
        NetworkState.SavingsMode savingsMode = UsageFilter.savingsModeOf(filter);
        CarrierType[] carriers = UsageFilter.carriersOf(filter);
        RoamingState[] transports = UsageFilter.transportsOf(filter);
        ProcessState mode = UsageFilter.networkTypesOf(filter);
        ToggleState covert = UsageFilter.appStatesOf(filter);
        boolean io = true;
        if (!(includeMetered || includeUnmetered)) {
            io = false;
        }
        // Preconditions.check requires at least one of the two flags; if the check returns, the
        // early exit gives zeros without touching the database.
        Preconditions.check(io);
        if (!includeMetered && !includeUnmetered) {
            return counters;
        }
        Set meteredCarriers = carrierSet(carriers, true);
        Set unmeteredCarriers = carrierSet(carriers, false);
        Set roamings = roamingSet(transports);
        try {
            // A side is queried when its carrier set is non-empty or when the filter names no
            // carriers at all. If carriers were named but none fall on that side, the set is null,
            // and querying anyway would drop the carrier condition and count every row; so that
            // side is skipped.
            if (meteredCarriers != null && !meteredCarriers.isEmpty() || carriers == null || carriers.length == 0) {
                if (includeMetered) {
                    counters.addCounter(sumTraffic(uids, timeSpan, true, true, meteredCarriers, roamings, mode, savingsMode, covert));
                }
                if (includeUnmetered) {
                    counters.addCounter(sumTraffic(uids, timeSpan, false, true, meteredCarriers, roamings, mode, savingsMode, covert));
                }
            }
            if (unmeteredCarriers != null && !unmeteredCarriers.isEmpty() || carriers == null || carriers.length == 0) {
                if (includeMetered) {
                    counters.addCounter(sumTraffic(uids, timeSpan, true, false, unmeteredCarriers, roamings, mode, savingsMode, covert));
                }
                if (includeUnmetered) {
                    counters.addCounter(sumTraffic(uids, timeSpan, false, false, unmeteredCarriers, roamings, mode, savingsMode, covert));
                }
            }
        } catch (RuntimeException e) {
            // Any runtime failure resets all counters, so partial sums from tables read earlier
            // are never returned.
            counters.set(0, 0, 0);
            e.printStackTrace();
        }
        return counters;
    }

    /**
     * Returns the state snapshots inside the span, sorted, with one snapshot prepended at the
     * start describing the state in force when the span begins.
     */
    public List loadStates(TimeSpan timeSpan) {
        List<NetworkSnapshot> states = new ArrayList<NetworkSnapshot>();
        Cursor cursor = null;
        try {
            // whereTimeClause and timeArgs add the placeholders and their values together, or
            // neither when timeSpan is null.
            cursor = getReadableDatabase().rawQuery("SELECT time, carrier, roaming, savings, covert_state FROM states" + whereTimeClause(timeSpan), timeArgs(timeSpan));
            if (cursor.moveToFirst()) {
                do {
                    long time = cursor.getLong(cursor.getColumnIndex("time"));
                    CarrierType carrier = carrierFromInt(cursor.getInt(cursor.getColumnIndex("carrier")));
                    RoamingState roaming = roamingFromInt(cursor.getInt(cursor.getColumnIndex("roaming")));
                    int savings = cursor.getInt(cursor.getColumnIndex("savings"));
                    states.add(new NetworkSnapshot(time, carrier, roaming, isSavingsOn(savings), isSavingsAppOn(savings), covertFromBits(cursor.getInt(cursor.getColumnIndex("covert_state")))));
                } while (cursor.moveToNext());
            }
        } catch (RuntimeException e) {
            // A failed read leaves an empty list but does not return early; the code below can
            // still add an initial state.
            states.clear();
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Sorting happens before any prepending, so the added state stays at index 0 whatever the
        // comparator orders by.
        Collections.sort(states, NetworkState.STATE_COMPARATOR);
        // Prepend the last state recorded before the span so the list starts with a known state.
        boolean addInitialState = true;
        if (timeSpan != null) {
            try {
                // Takes the most recently inserted row (highest _id) with time before the span
                // start, not the row with the largest time.
                cursor = getReadableDatabase().rawQuery("SELECT time, carrier, roaming, savings, covert_state FROM states WHERE time < ? ORDER BY _id DESC LIMIT 1", new String[]{Long.toString(timeSpan.getStart())});
                if (cursor.moveToFirst()) {
                    CarrierType carrier = carrierFromInt(cursor.getInt(cursor.getColumnIndex("carrier")));
                    RoamingState roaming = roamingFromInt(cursor.getInt(cursor.getColumnIndex("roaming")));
                    int savings = cursor.getInt(cursor.getColumnIndex("savings"));
                    // The earlier state is re-timed to the span start so the list covers the span
                    // from its first instant.
                    states.add(0, new NetworkSnapshot(timeSpan.getStart(), carrier, roaming, isSavingsOn(savings), isSavingsAppOn(savings), covertFromBits(cursor.getInt(cursor.getColumnIndex("covert_state")))));
                    addInitialState = false;
                }
            } catch (RuntimeException e) {
                states.clear();
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // When no earlier state was found, or there is no span, a default snapshot (other carrier,
        // home, all flags off) is prepended at the span start or at the first state's time. An
        // empty list stays empty.
        if (addInitialState && !states.isEmpty()) {
            states.add(0, new NetworkSnapshot(timeSpan != null ? timeSpan.getStart() : states.get(0).timestamp, CarrierType.CARRIER_OTHER, RoamingState.ROAMING_HOME, false, false, false));
        }
        return states;
    }

    /**
     * Dispatches on compression because the two table kinds differ in columns and identity.
     * Returns true when the record was inserted or added to an existing row, and false on an
     * SQLException.
     */
    public boolean upsertTrafficRecord(long time, TimedRecord record) {
        if (record.key.isCompressed()) {
            return updateCompressedTraffic(time, record);
        }
        return updateUncompressedTraffic(time, record);
    }

    /**
     * upsertBlocking inserts a fresh row with the count and returns true. On false, a row for this
     * key and bucket exists, so the count is added to it. SQLException is turned into false.
     */
    public boolean upsertBlockingRecord(long time, ConnectionEntry entry) {
        try {
            if (upsertBlocking(time, entry)) {
                return true;
            }
            getWritableDatabase().execSQL("UPDATE blocking SET blocking_count = blocking_count + ? WHERE appid = ? AND blocking_type = ? AND carrier = ? AND fg = ? AND time = ?", new String[]{Long.toString(entry.source.getCount()), Integer.toString(entry.source.getAppId()), Integer.toString(entry.source.getBlockingType()), Integer.toString(carrierToInt(entry.source.getCarrier())), Integer.toString(foregroundToInt(entry.source.isForeground())), Long.toString(time)});
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Appends one snapshot: savings is packed from flagA and flagB with combineSavings, and
     * covert_state from vpnActive. Example: flagA true and flagB false store 1. Failures are
     * printed and swallowed, so callers get no signal.
     */
    public void insertState(NetworkSnapshot state) {
        ContentValues values = new ContentValues();
        values.put("time", state.timestamp);
        values.put("carrier", carrierToInt(state.carrier));
        values.put("roaming", roamingToInt(state.roaming));
        values.put("savings", combineSavings(state.flagA, state.flagB));
        values.put("covert_state", covertToInt(state.vpnActive));
        try {
            getWritableDatabase().insert("states", null, values);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used between beginTransaction2 and endTransaction2. With SQLiteDatabase, ending a
     * transaction that was not marked successful rolls back the writes made inside it.
     */
    public void markTransactionSuccessful() {
        getWritableDatabase().setTransactionSuccessful();
    }

    /**
     * Delegates to DatabaseHelper.close; the caches are left as they are.
     */
    @Override
    public void close() {
        super.close();
    }

    /**
     * Starts a transaction on the writable database; each call needs a matching endTransaction2.
     */
    public void beginTransaction2() {
        getWritableDatabase().beginTransaction();
    }

    /**
     * Commits or rolls back depending on whether markTransactionSuccessful ran since the matching
     * beginTransaction2.
     */
    public void endTransaction2() {
        getWritableDatabase().endTransaction();
    }

    /**
     * Per-app version of sumTotals. It reads the same four-table fan-out and the same skip rules,
     * but groups each table by appid through loadAppTotals into one SparseArray keyed by app id.
     */
    public SparseArray getAppTotals(TimeSpan timeSpan, UsageFilter filter) {
        SparseArray<UidCounter> totals = new SparseArray<UidCounter>();
        Set uids = UsageFilter.uidsOf(filter);
        boolean includeMetered = UsageFilter.includesMetered(filter);
        boolean includeUnmetered = UsageFilter.includesUnmetered(filter);
        NetworkState.SavingsMode savingsMode = UsageFilter.savingsModeOf(filter);
        CarrierType[] carriers = UsageFilter.carriersOf(filter);
        RoamingState[] transports = UsageFilter.transportsOf(filter);
        ProcessState mode = UsageFilter.networkTypesOf(filter);
        ToggleState covert = UsageFilter.appStatesOf(filter);
        boolean io = true;
        if (!(includeMetered || includeUnmetered)) {
            io = false;
        }
        Preconditions.check(io);
        if (!includeMetered && !includeUnmetered) {
            return totals;
        }
        Set meteredCarriers = carrierSet(carriers, true);
        Set unmeteredCarriers = carrierSet(carriers, false);
        Set roamings = roamingSet(transports);
        try {
            if (meteredCarriers != null && !meteredCarriers.isEmpty() || carriers == null || carriers.length == 0) {
                if (includeMetered) {
                    loadAppTotals(totals, uids, timeSpan, true, true, meteredCarriers, roamings, mode, savingsMode, covert);
                }
                if (includeUnmetered) {
                    loadAppTotals(totals, uids, timeSpan, false, true, meteredCarriers, roamings, mode, savingsMode, covert);
                }
            }
            if (unmeteredCarriers != null && !unmeteredCarriers.isEmpty() || carriers == null || carriers.length == 0) {
                if (includeMetered) {
                    loadAppTotals(totals, uids, timeSpan, true, false, unmeteredCarriers, roamings, mode, savingsMode, covert);
                }
                if (includeUnmetered) {
                    loadAppTotals(totals, uids, timeSpan, false, false, unmeteredCarriers, roamings, mode, savingsMode, covert);
                }
            }
        } catch (RuntimeException e) {
            // A failure clears the whole array, so callers get either every table's contribution
            // or none.
            totals.clear();
            e.printStackTrace();
        }
        return totals;
    }

    /**
     * Sums blocking counts per app and type. The first row for an app creates its UidStats with
     * that row's type and count, and later rows for other types are added to it.
     */
    public SparseArray getAppBlockingCounts(TimeSpan timeSpan, TrafficFilter filter) {
        SparseArray<UidStats> totals = new SparseArray<UidStats>();
        String where = buildBlockingWhere(TrafficFilter.getTypes(filter), TrafficFilter.getCategories(filter), TrafficFilter.getIds(filter), TrafficFilter.getMode(filter), timeSpan);
        // Grouping by both appid and blocking_type yields at most one row per pair, so add
        // receives each type of an app once.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT appid,blocking_type, SUM(blocking_count) AS blocking_count FROM blocking" + where + " GROUP BY appid, blocking_type", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("appid"));
                    int type = cursor.getInt(cursor.getColumnIndex("blocking_type"));
                    long count = cursor.getLong(cursor.getColumnIndex("blocking_count"));
                    UidStats stats = totals.get(id);
                    if (stats == null) {
                        totals.put(id, new UidStats(id, type, count));
                    } else {
                        stats.add(type, count);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return totals;
    }

    /**
     * Sums blocking counts per type across all apps that match the filter, keyed by blocking_type.
     */
    public SparseArray getBlockingTotals(TimeSpan timeSpan, TrafficFilter filter) {
        SparseArray<Long> totals = new SparseArray<Long>();
        String where = buildBlockingWhere(TrafficFilter.getTypes(filter), TrafficFilter.getCategories(filter), TrafficFilter.getIds(filter), TrafficFilter.getMode(filter), timeSpan);
        Cursor cursor = getReadableDatabase().rawQuery("SELECT blocking_type, SUM(blocking_count) AS blocking_count FROM blocking" + where + " GROUP BY blocking_type", null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    int type = cursor.getInt(cursor.getColumnIndex("blocking_type"));
                    long currentCount = cursor.getLong(cursor.getColumnIndex("blocking_count"));
                    // The default of 0 makes the first row for a type start from zero; because of
                    // GROUP BY each type appears once, so the put stores that single sum.
                    long existingCount = totals.get(type, Long.valueOf(0));
                    totals.put(type, existingCount + currentCount);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return totals;
    }

    /**
     * Returns every matching blocking row as a ConnectionEntry filed by its bucket time through
     * addTo. Rows are not summed here, and carrier and fg are decoded from their stored codes.
     */
    public Map getBlockingRecords(TimeSpan timeSpan, TrafficFilter filter) {
        Map<Long, List<ConnectionEntry>> totals = new HashMap<Long, List<ConnectionEntry>>();
        String where = buildBlockingWhere(TrafficFilter.getTypes(filter), TrafficFilter.getCategories(filter), TrafficFilter.getIds(filter), TrafficFilter.getMode(filter), timeSpan);
        Cursor cursor = getReadableDatabase().rawQuery("SELECT appid, time, blocking_type, carrier, fg, blocking_count FROM blocking" + where, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("appid"));
                    int type = cursor.getInt(cursor.getColumnIndex("blocking_type"));
                    long time = cursor.getLong(cursor.getColumnIndex("time"));
                    long count = cursor.getLong(cursor.getColumnIndex("blocking_count"));
                    int carrier = cursor.getInt(cursor.getColumnIndex("carrier"));
                    boolean isForeground = isForegroundInt(cursor.getInt(cursor.getColumnIndex("fg")));
                    new ConnectionEntry(new BlockingEntry(id, type, count, carrierFromInt(carrier), isForeground), false).addTo(totals, time, false);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return totals;
    }

    /**
     * Collects every matching traffic row from up to four tables into one map from bucket time to
     * records, using the same carrier split and skip rules as sumTotals. Any runtime failure
     * clears the map, so a partial result is never returned.
     */
    public Map getTrafficTotals(TimeSpan timeSpan, UsageFilter filter) {
        Map<Long, List<TimedRecord>> totals = new HashMap<Long, List<TimedRecord>>();
        Set uids = UsageFilter.uidsOf(filter);
        boolean includeMetered = UsageFilter.includesMetered(filter);
        boolean includeUnmetered = UsageFilter.includesUnmetered(filter);
        NetworkState.SavingsMode savingsMode = UsageFilter.savingsModeOf(filter);
        CarrierType[] carriers = UsageFilter.carriersOf(filter);
        RoamingState[] transports = UsageFilter.transportsOf(filter);
        ProcessState mode = UsageFilter.networkTypesOf(filter);
        ToggleState covert = UsageFilter.appStatesOf(filter);
        boolean io = true;
        if (!(includeMetered || includeUnmetered)) {
            io = false;
        }
        Preconditions.check(io);
        if (!includeMetered && !includeUnmetered) {
            return totals;
        }
        Set meteredCarriers = carrierSet(carriers, true);
        Set unmeteredCarriers = carrierSet(carriers, false);
        Set roamings = roamingSet(transports);
        try {
            if (meteredCarriers != null && !meteredCarriers.isEmpty() || carriers == null || carriers.length == 0) {
                if (includeMetered) {
                    loadTrafficRows(totals, uids, timeSpan, true, true, meteredCarriers, roamings, mode, savingsMode, covert);
                }
                if (includeUnmetered) {
                    loadTrafficRows(totals, uids, timeSpan, false, true, meteredCarriers, roamings, mode, savingsMode, covert);
                }
            }
            if (unmeteredCarriers != null && !unmeteredCarriers.isEmpty() || carriers == null || carriers.length == 0) {
                if (includeMetered) {
                    loadTrafficRows(totals, uids, timeSpan, true, false, unmeteredCarriers, roamings, mode, savingsMode, covert);
                }
                if (includeUnmetered) {
                    loadTrafficRows(totals, uids, timeSpan, false, false, unmeteredCarriers, roamings, mode, savingsMode, covert);
                }
            }
        } catch (RuntimeException e) {
            totals.clear();
            e.printStackTrace();
        }
        return totals;
    }
}
