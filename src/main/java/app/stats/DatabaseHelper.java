package app.stats;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the usage database. A fresh install gets every table; an older database is upgraded one
 * version at a time up to 15, where the blocking table has its fg column. The open helper is held
 * rather than extended, because UsageDatabase keeps its own static onUpgrade.
 */
public class DatabaseHelper {
    private static final String NAME = "usage.db";
    private static final int VERSION = 15;

    private final SQLiteOpenHelper helper;

    public DatabaseHelper(Context context) {
        helper = new SQLiteOpenHelper(context, NAME, null, VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                UsageDatabase.createTrafficTables(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                UsageDatabase.onUpgrade(db, oldVersion, newVersion);
            }
        };
    }

    public SQLiteDatabase getReadableDatabase() {
        return helper.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDatabase() {
        return helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }
}
