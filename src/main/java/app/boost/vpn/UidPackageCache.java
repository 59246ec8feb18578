/*
 * Process-wide cache of which package names belong to which uid, plus the set of enabled packages,
 * both filled from data the boost service sends. Two monitors split the state: the enabledPackages
 * set guards itself, changedPackages and the change notifier, while entriesByUid guards both the
 * uid map and the package map. getEnabledUids takes the two locks in that order. markChanged
 * collects enabled packages that changed and posts one callback to the UidChangeListener, which
 * drains them with takeChangedPackages. Separate registries tell listeners when the uid map or the
 * enabled set is replaced.
 */
package app.boost.vpn;

import ipc.PackageChanges;
import ipc.ScrollListener;
import ipc.StateListener;
import ipc.StateListenerRegistry;
import ipc.UidListenerRegistry;
import ipc.UidSnapshot;

import com.opera.max.util.Preconditions;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class UidPackageCache {
    private static UidPackageCache instance;
    /**
     * Non-null only while a UidChangeListener is set; without one, markChanged records nothing.
     */
    private CallbackPoster changeNotifier;
    /**
     * Maps each package name to its uid entry; packages sharing a uid point to the same entry.
     */
    private final Map entriesByPackage = new HashMap();
    private final SparseArray entriesByUid = new SparseArray();
    private final Set enabledPackages = new HashSet();
    /**
     * Replaced, not cleared, by takeChangedPackages, so the set handed out there is no longer
     * written here.
     */
    private Set changedPackages = new HashSet();
    private final UidListenerRegistry uidListeners = new UidListenerRegistry();
    private final StateListenerRegistry stateListeners = new StateListenerRegistry();

    public interface UidChangeListener {
        void onUidCacheChanged();
    }

    private UidPackageCache() {
    }

    public static synchronized UidPackageCache getInstance() {
        UidPackageCache uidPackageCache;
        synchronized (UidPackageCache.class) {
            if (instance == null) {
                instance = new UidPackageCache();
            }
            uidPackageCache = instance;
        }
        return uidPackageCache;
    }

    public void addUidListener(ScrollListener scrollListener) {
        this.uidListeners.addListener(scrollListener, Looper.myLooper());
    }

    public void addStateListener(StateListener stateListener) {
        this.stateListeners.addListener(stateListener, Looper.myLooper());
    }

    /**
     * Swapping in a fresh set means the next markChanged starts a new batch and posts again.
     */
    public PackageChanges takeChangedPackages() {
        PackageChanges packageChanges;
        synchronized (this.enabledPackages) {
            Set set = this.changedPackages;
            this.changedPackages = new HashSet();
            packageChanges = new PackageChanges(set);
        }
        return packageChanges;
    }

    /**
     * Enabled packages missing from the uid map are skipped, and packages sharing a uid collapse
     * to one element in the result.
     */
    public Set getEnabledUids() {
        HashSet hashSet = new HashSet();
        synchronized (this.enabledPackages) {
            synchronized (this.entriesByUid) {
                Iterator it = this.enabledPackages.iterator();
                while (it.hasNext()) {
                    UidEntry uidEntry = (UidEntry) this.entriesByPackage.get((String) it.next());
                    if (uidEntry != null) {
                        hashSet.add(Integer.valueOf(uidEntry.uid));
                    }
                }
            }
        }
        return hashSet;
    }

    /**
     * Joins each uid's names with commas and drops the trailing one; for example, names a.b and
     * c.d give "a.b,c.d". The length check skips an entry whose text is a lone comma, as for a
     * single empty name.
     */
    public SparseArray getPackageNamesByUid() {
        SparseArray sparseArray;
        synchronized (this.entriesByUid) {
            sparseArray = new SparseArray();
            for (int i = 0; i < this.entriesByUid.size(); i++) {
                UidEntry uidEntry = (UidEntry) this.entriesByUid.valueAt(i);
                StringBuilder sb = new StringBuilder();
                for (String str : uidEntry.packageNames) {
                    sb.append(str);
                    sb.append(',');
                }
                if (sb.length() > 1) {
                    sb.deleteCharAt(sb.length() - 1);
                    sparseArray.append(uidEntry.uid, sb.toString());
                }
            }
        }
        return sparseArray;
    }

    /**
     * Uid 0 gives null. For a uid with several packages, the first name follows the iteration
     * order of the snapshot's set.
     */
    public String getFirstPackageName(int i) {
        String str;
        Preconditions.checkArgument(i >= 0);
        if (i <= 0) {
            return null;
        }
        synchronized (this.entriesByUid) {
            UidEntry uidEntry = (UidEntry) this.entriesByUid.get(i);
            str = (uidEntry == null || uidEntry.packageNames.length <= 0) ? null : uidEntry.packageNames[0];
        }
        return str;
    }

    /**
     * Every input uid gets a key in the result; uid 0 and uids the cache does not know map to
     * null.
     */
    public SparseArray getPackageNamesForUids(int[] iArr) {
        SparseArray sparseArray = new SparseArray(iArr.length);
        synchronized (this.entriesByUid) {
            for (int i = 0; i < iArr.length; i++) {
                Preconditions.checkArgument(iArr[i] >= 0);
                String str = null;
                if (iArr[i] <= 0) {
                    sparseArray.put(iArr[i], null);
                } else {
                    UidEntry uidEntry = (UidEntry) this.entriesByUid.get(iArr[i]);
                    // Only a uid owned by a single package gets a name
                    if (uidEntry != null && uidEntry.packageNames.length == 1) {
                        str = uidEntry.packageNames[0];
                    }
                    sparseArray.put(iArr[i], str);
                }
            }
        }
        return sparseArray;
    }

    /**
     * Returns 0 for null, empty or unknown names. The package map is read under the entriesByUid
     * lock, because updateEntries rewrites both maps under that lock.
     */
    public int getUidForPackage(String str) {
        int i;
        if (str != null && !str.isEmpty()) {
            synchronized (this.entriesByUid) {
                UidEntry uidEntry = (UidEntry) this.entriesByPackage.get(str);
                i = uidEntry != null ? uidEntry.uid : 0;
            }
            return i;
        }
        return 0;
    }

    /**
     * Only enabled, non-empty names are recorded, each at most once per batch. For example, with
     * an empty batch and both a and b enabled, marking a and b posts once on a (size 1) and not on
     * b (size 2); after takeChangedPackages, the next change posts again.
     */
    public void markChanged(String[] strArr) {
        if (strArr == null || strArr.length == 0) {
            return;
        }
        synchronized (this.enabledPackages) {
            if (this.changeNotifier != null) {
                for (String str : strArr) {
                    if (str != null && !str.isEmpty() && this.enabledPackages.contains(str) && !this.changedPackages.contains(str)) {
                        this.changedPackages.add(str);
                        // Post once for the first change of a batch
                        if (this.changedPackages.size() == 1) {
                            this.changeNotifier.post();
                        }
                    }
                }
            }
        }
    }

    public void removeUidListener(ScrollListener scrollListener) {
        this.uidListeners.removeListener(scrollListener);
    }

    public void removeStateListener(StateListener stateListener) {
        this.stateListeners.removeListener(stateListener);
    }

    /**
     * The listener is called on the calling thread's looper.
     */
    public void setChangeListener(UidChangeListener uidChangeListener) {
        setChangeListenerOn(uidChangeListener, Looper.myLooper());
    }

    /**
     * Any queued callback is cancelled and unsent changes are cleared, whether the listener is
     * replaced or removed with null.
     */
    public void setChangeListenerOn(UidChangeListener uidChangeListener, Looper looper) {
        synchronized (this.enabledPackages) {
            CallbackPoster callbackPoster = this.changeNotifier;
            if (callbackPoster != null) {
                callbackPoster.cancel();
                this.changeNotifier = null;
            }
            this.changedPackages.clear();
            if (uidChangeListener != null) {
                this.changeNotifier = new CallbackPoster(looper, uidChangeListener);
            }
        }
    }

    /**
     * Replaces the whole mapping instead of merging. Entries with a uid of 0 or below, or with no
     * packages, are left out. If a package is listed under two uids, entriesByPackage keeps the
     * later one. State listeners are told after the lock is released.
     */
    public void updateEntries(UidSnapshot uidSnapshot) {
        synchronized (this.entriesByUid) {
            this.entriesByUid.clear();
            this.entriesByPackage.clear();
            for (int i = 0; i < uidSnapshot.packagesByUid.size(); i++) {
                int keyAt = uidSnapshot.packagesByUid.keyAt(i);
                Set set = (Set) uidSnapshot.packagesByUid.valueAt(i);
                Preconditions.checkArgument(keyAt > 0 && set != null && set.size() > 0);
                if (keyAt > 0 && set != null && set.size() > 0) {
                    UidEntry uidEntry = new UidEntry(keyAt, (String[]) set.toArray(new String[set.size()]));
                    this.entriesByUid.append(keyAt, uidEntry);
                    Iterator it = set.iterator();
                    while (it.hasNext()) {
                        Preconditions.checkArgument(((UidEntry) this.entriesByPackage.put((String) it.next(), uidEntry)) == null);
                    }
                }
            }
        }
        this.stateListeners.notifyListeners();
    }

    /**
     * Replaces the enabled set wholesale, so an empty PackageChanges leaves no package enabled.
     * Uid listeners are notified while the enabledPackages lock is still held.
     */
    public void applyChanges(PackageChanges packageChanges) {
        synchronized (this.enabledPackages) {
            this.enabledPackages.clear();
            if (!packageChanges.isEmpty()) {
                this.enabledPackages.addAll(packageChanges.packages);
            }
            this.uidListeners.notifyListeners();
        }
    }

    private static class UidEntry {
        public final String[] packageNames;
        public final int uid;

        public UidEntry(int i, String[] strArr) {
            this.uid = i;
            this.packageNames = strArr;
        }
    }

    /**
     * A single Runnable instance is posted, so cancel removes exactly the posts this poster made.
     */
    private static class CallbackPoster {
        private final UidChangeListener callback;
        private final Handler handler;
        private final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                CallbackPoster.this.callback.onUidCacheChanged();
            }
        };

        public CallbackPoster(Looper looper, UidChangeListener uidChangeListener) {
            this.handler = new Handler(looper);
            this.callback = uidChangeListener;
        }

        public void cancel() {
            this.handler.removeCallbacks(this.runnable);
        }

        public void post() {
            this.handler.post(this.runnable);
        }
    }
}
