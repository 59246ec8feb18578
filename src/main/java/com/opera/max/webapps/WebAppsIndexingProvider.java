package com.opera.max.webapps;

import android.database.Cursor;
import android.net.Uri;

/**
 * Lets the system index every enabled web app: a query gives all of them, whatever it asks.
 */
public class WebAppsIndexingProvider extends WebAppsContentSearchProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return listWebApps(null);
    }
}
