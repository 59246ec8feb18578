package com.opera.max.webapps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import app.ui.StringUtils;

import java.util.Collection;
import java.util.Locale;

/**
 * Lets the system search find the enabled web apps: a query gives each web app whose name holds
 * the search text (the selection argument, or the URI's last segment) as id, name and start URL.
 * Read only.
 */
public class WebAppsContentSearchProvider extends ContentProvider {
    static final String[] COLUMNS = { "_id", "key", "name", "url" };

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String text = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : uri.getLastPathSegment();
        return listWebApps(text);
    }

    /** The enabled, shown web apps whose name holds the text; all of them for no text. */
    static Cursor listWebApps(String text) {
        String needle = StringUtils.isEmpty(text) ? null : text.toLowerCase(Locale.getDefault());
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        int row = 0;
        for (WebAppManager.WebAppEntry webApp : (Collection<WebAppManager.WebAppEntry>) WebAppManager.getInstance().getApps().values()) {
            if (webApp.isEnabled() && !webApp.config.isHidden() && (needle == null
                    || webApp.config.name.toLowerCase(Locale.getDefault()).contains(needle))) {
                cursor.addRow(new Object[] { row++, webApp.config.id, webApp.config.name, webApp.config.url });
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}
