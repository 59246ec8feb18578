/*
 * Reusable holder for a SQL string and its typed arguments, recycled through a static pool keyed
 * by capacity. acquire takes the smallest pooled statement whose capacity is at least the
 * requested argument count, or makes a new one, and init sets its SQL and argument count. bind
 * calls record each argument's type and value in parallel arrays, and bindTo replays them onto a
 * real program. release puts the statement back under its capacity and trims the pool; every pool
 * access is synchronized on the pool itself.
 */
package db.query;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import sqlite.SqlProgram;
import sqlite.SqlQuery;

public class PooledStatement implements SqlQuery, SqlProgram {
    /**
     * Keyed by capacity, so ceilingEntry can find the smallest statement that fits.
     */
    static final TreeMap pool = new TreeMap();

    private static final int StrTypeNull = 1;
    private static final int StrTypeInt = 2;
    private static final int StrTypeDouble = 3;
    private static final int StrTypeString = 4;
    private static final int StrTypeBlob = 5;

    /**
     * Type codes per argument slot; the value sits in the array that matches the code.
     */
    private final int[] types;

    final long[] longs;
    final double[] doubles;
    final String[] strings;
    final byte[][] blobs;
    final int capacity;

    /**
     * Volatile so a statement reinitialized on one thread shows its new SQL to readers on another.
     */
    private volatile String sql;

    /**
     * Arguments in the current use; may be smaller than capacity when a larger pooled statement is
     * reused.
     */
    int argCount;

    private PooledStatement(int size) {
        this.capacity = size;

        // Arguments are numbered from 1, so slot 0 is unused and the arrays need one extra slot; a
        // capacity of 4 gives arrays of length 5.
        int focus = capacity + 1;

        types   = new int[focus];
        longs   = new long[focus];
        doubles = new double[focus];
        strings = new String[focus];
        blobs   = new byte[focus][];
    }

    public static PooledStatement acquire(String sql, int size) {
        synchronized (pool) {
            // For example, with statements of capacity 4 and 10 pooled, a request for 6 takes the
            // 10, which then serves 6 arguments.
            Map.Entry entry = pool.ceilingEntry(size);
            if (entry != null) {
                pool.remove(entry.getKey());
                PooledStatement statement = (PooledStatement)entry.getValue();
                statement.init(sql, size);
                return statement;
            }
        }

        // Created outside the lock; it joins the pool only when released.
        PooledStatement newStatement = new PooledStatement(size);
        newStatement.init(sql, size);

        return newStatement;
    }

    // Drops the largest pooled statements once the pool grows too big.
    private static void trimPool() {
        // Trimming starts above 15 entries and cuts back to 10: with 16 pooled, 6 of the largest
        // capacities are removed.
        if (pool.size() > 15) {
            int task = pool.size() - 10;
            // Descending order so the biggest statements, which hold the most memory, are the ones
            // dropped.
            Iterator iterator = pool.descendingKeySet().iterator();
            while (task-- > 0) {
                iterator.next();
                iterator.remove();
            }
        }
    }

    @Override
    public void bindLong(int index, long value) {
        types[index] = StrTypeInt;
        longs[index] = value;
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        types[index] = StrTypeBlob;
        blobs[index] = value;
    }

    @Override
    public void bindNull(int index) {
        types[index] = StrTypeNull;
    }

    // Replays the stored arguments onto the given program; unset slots are skipped.
    @Override
    public void bindTo(SqlProgram statement) {
        for (int i = 1; i <= argCount; ++i) {
            switch (types[i]) {
                case StrTypeInt:
                    statement.bindLong(i, longs[i]);
                    break;
                case StrTypeDouble:
                    statement.bindDouble(i, doubles[i]);
                    break;
                case StrTypeString:
                    statement.bindString(i, strings[i]);
                    break;
                case StrTypeBlob:
                    statement.bindBlob(i, blobs[i]);
                    break;
                case StrTypeNull:
                    statement.bindNull(i);
                    break;
            }
        }
    }

    @Override
    public void close() {
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public void bindString(int index, String value) {
        types[index] = StrTypeString;
        strings[index] = value;
    }

    /**
     * Only the SQL and argument count change; capacity and the argument arrays stay as they were.
     */
    void init(String sql, int size) {
        this.sql = sql;
        this.argCount = size;
    }

    @Override
    public void bindDouble(int index, double value) {
        types[index] = StrTypeDouble;
        doubles[index] = value;
    }

    public void release() {
        synchronized (pool) {
            // put replaces any statement already under this capacity, so the pool keeps at most
            // one per capacity.
            pool.put(capacity, this);
            trimPool();
        }
    }
}
