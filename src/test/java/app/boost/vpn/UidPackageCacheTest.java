/*
 * Tests the singleton UidPackageCache by feeding it a uid snapshot and a set of enabled packages,
 * each sent through a Parcel. One test checks the lookups and the uid listener callback. The other
 * checks that changes to enabled packages reach the change listener as one call and are drained by
 * takeChangedPackages. Because both tests share one cache, fill() rewrites its tables at each
 * start and tearDown drops the change listener.
 */
package app.boost.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.Parcel;
import android.util.SparseArray;

import ipc.PackageChanges;
import ipc.ScrollListener;
import ipc.UidSnapshot;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The VPN's table of apps, filled from what the app sends it over parcels.
 */
@RunWith(RobolectricTestRunner.class)
public class UidPackageCacheTest {
    /**
     * The same instance serves every test in the class, so nothing here resets it but fill() and
     * tearDown.
     */
    private final UidPackageCache cache = UidPackageCache.getInstance();
    private int changes;

    @After
    public void tearDown() {
        cache.setChangeListener(null);
    }

    /**
     * Writes value, rewinds the parcel to position 0 and rebuilds it through creator, so the cache
     * gets an object decoded from parcel bytes, not the one the test built.
     */
    private static <T> T sent(android.os.Parcelable value, android.os.Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T result = creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }

    private void fill() {
        SparseArray<Set<String>> apps = new SparseArray<>();
        apps.put(10001, new HashSet<>(Collections.singleton("com.one")));
        apps.put(10002, new HashSet<>(Arrays.asList("com.two", "com.shared")));
        cache.updateEntries(sent(new UidSnapshot(apps), UidSnapshot.CREATOR));
        // Enables two packages: com.one, which uid 10001 owns, and com.gone, which no uid in the
        // snapshot owns.
        cache.applyChanges(sent(new PackageChanges(new HashSet<>(Arrays.asList("com.one", "com.gone"))), PackageChanges.CREATOR));
    }

    @Test
    public void answersFromTheSentTables() {
        int[] scrolled = new int[1];
        ScrollListener listener = () -> scrolled[0]++;
        cache.addUidListener(listener);
        fill();
        // The listener count is read only after the main looper has run its queued work, and the
        // listener is removed before the assertions.
        ShadowLooper.idleMainLooper();
        cache.removeUidListener(listener);

        assertEquals(1, scrolled[0]);
        // A package the table lacks has no uid, so it adds none.
        assertEquals(Collections.singleton(10001), cache.getEnabledUids());
        // com.shared still maps to its uid 10002 even though that uid has two packages, while an
        // unknown package answers 0.
        assertEquals(10002, cache.getUidForPackage("com.shared"));
        assertEquals(0, cache.getUidForPackage("com.gone"));
        SparseArray names = cache.getPackageNamesForUids(new int[]{10001, 10002});
        assertEquals("com.one", names.get(10001));
        // A uid that several packages share gets no single name.
        assertNull(names.get(10002));
    }

    @Test
    public void reportsChangesOfEnabledPackagesOnlyOncePerBatch() {
        fill();
        cache.setChangeListenerOn(() -> changes++, Looper.getMainLooper());
        // Three names, one of them repeated and one not enabled; after the looper runs, the test
        // expects exactly one listener call for the whole batch.
        cache.markChanged(new String[]{"com.one", "com.two", "com.one"});
        ShadowLooper.idleMainLooper();
        assertEquals(1, changes);

        // Taking the batch empties it, so the second take at the end returns an empty batch.
        PackageChanges batch = cache.takeChangedPackages();
        // com.two is not enabled, so its change is not sent.
        assertEquals(Collections.singleton("com.one"), batch.packages);
        assertTrue(cache.takeChangedPackages().isEmpty());
    }
}
