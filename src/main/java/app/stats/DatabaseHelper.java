package app.stats;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the usage database. A fresh install gets every table; an older database is upgraded one
 * version at a time up to 15, where the blocking table has its fg column.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "usage.db";
    private static final int VERSION = 15;

    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        UsageDatabase.createTrafficTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        UsageDatabase.onUpgrade(db, oldVersion, newVersion);
    }
}
