/*
 * Gives the app and a fake preinstall package the same signature, and registers a provider under
 * the preinstall package's authority that returns one row holding a referrer and a branding flag.
 * It then delivers the package-added broadcast to the handler's receiver and checks what the
 * handler loaded. The signatures, the install and the provider are all set up before onReceive is
 * called.
 */
package com.opera.max.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.opera.max.util.FeatureFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Installing the preinstall package, signed like the app, hands its referrer to the app. */
@RunWith(RobolectricTestRunner.class)
public class PreinstallHandlerTest {
    /**
     * Answers any query with one row holding the referrer string and the branding flag as the text
     * "true", ignoring the URI, projection and selection. The other operations do nothing.
     */
    public static class PreinstallProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The handler must read these two columns, since the test asserts both values come
            // back.
            MatrixCursor cursor = new MatrixCursor(new String[]{"Referrer", "oem_branding_enabled"});
            cursor.addRow(new Object[]{"utm_source=oem", "true"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void preinstallPackageAddedLoadsItsReferrer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // The same signature object goes to both packages, so their signatures match.
        Signature signature = new Signature("0a0b0c");
        // getPackageInfo is called first so that the app's own entry exists in the shadow before
        // its mutable copy is fetched and its signatures are replaced.
        pm.getPackageInfo(app.getPackageName(), 0);
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{signature};
        PackageInfo preinstall = new PackageInfo();
        preinstall.packageName = PreinstallHandler.getPreinstallPackageName();
        preinstall.signatures = new Signature[]{signature};
        shadowOf(pm).installPackage(preinstall);
        // The provider is registered under the preinstall package name plus
        // FeatureFlags.PREINSTALL_AUTHORITY_SUFFIX, which is the authority the handler queries.
        Robolectric.buildContentProvider(PreinstallProvider.class).create(preinstall.packageName + FeatureFlags.PREINSTALL_AUTHORITY_SUFFIX);

        // The asserts follow onReceive with no looper idling, so the load must finish within the
        // call.
        new PreinstallHandler.PackageUpdatesReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + preinstall.packageName)));
        PreinstallHandler handler = PreinstallHandler.getInstance(app);
        assertTrue(handler.isInstalled());
        assertTrue(handler.isBrandingEnabled());
        assertEquals("utm_source=oem", handler.getReferrer());
    }
}
