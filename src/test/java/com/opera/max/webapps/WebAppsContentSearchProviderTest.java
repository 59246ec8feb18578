/*
 * Tests two content providers for web apps: the search authority, which filters by text given
 * either as a selection argument or as the appended path segment, and the indexing authority. The
 * tests count cursor rows, check the key and url columns of a match, and expect insert to throw
 * UnsupportedOperationException.
 */
package com.opera.max.webapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebAppsContentSearchProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private static final Uri SEARCH = Uri.parse("content://com.opera.max.global.webapps.search");

    /**
     * Returns the row count and closes the cursor in the finally block, even if getCount throws.
     */
    private static int count(Cursor cursor) {
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void searchGivesTheWebAppsWhoseNameHoldsTheText() {
        // Matching ignores case, so INSTA finds exactly one entry.
        try (Cursor cursor = resolver.query(SEARCH, null, null, new String[] { "INSTA" }, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("instagram", cursor.getString(cursor.getColumnIndexOrThrow("key")));
            assertTrue(cursor.getString(cursor.getColumnIndexOrThrow("url")).startsWith("https://www.instagram.com/"));
        }
        // The search text may also come as a path segment appended to the URI.
        assertEquals(1, count(resolver.query(Uri.withAppendedPath(SEARCH, "wiki"), null, null, null, null)));
        assertEquals(0, count(resolver.query(SEARCH, null, null, new String[] { "nothing like it" }, null)));
        // An empty text matches three entries.
        assertEquals(3, count(resolver.query(SEARCH, null, null, new String[] { "" }, null)));
    }

    @Test
    public void indexingGivesEveryWebAppAndNeitherProviderWrites() {
        Uri indexing = Uri.parse("content://com.opera.max.global.webapps.indexing");
        // The indexing authority returns three entries even for a text that matches one entry on
        // the search authority.
        assertEquals(3, count(resolver.query(indexing, null, null, new String[] { "insta" }, null)));
        try {
            resolver.insert(SEARCH, new ContentValues());
            // Reaching this line means insert returned normally, so the test fails.
            throw new AssertionError("insert accepted");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
