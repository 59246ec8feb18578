/*
 * Secure-storage backend that keeps values in an encrypted SharedPreferences file opened on a
 * background AsyncTask. The constructor starts that task; store and load block in awaitPrefs until
 * publishPrefs has set ready and woken waiters under the shared lock, then write or read the value
 * under a K_-prefixed key. If opening fails, null is published, so every later store returns false
 * and every load returns null.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.opera.max.BoostApplication;
import com.opera.max.util.Clock;
import com.opera.max.util.TimerRegistry;

import crypto.EncryptedPrefs;

public class PrefsStorage implements SecureStorage.SecureStorageImpl {
    private SharedPreferences prefs;
    private final TimerRegistry helper;
    private final Object lock = new Object();
    private boolean ready;
    private boolean initStarted;

    PrefsStorage() {
        helper = new TimerRegistry();
        startInit();
    }

    private void startInit() {
        // initStarted is never cleared, so only the first call that finds Clock.isSupported() true
        // starts a task; later calls, reset included, do nothing.
        if (Clock.isSupported() && !initStarted) {
            initStarted = true;
            new PrefsLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    // Blocks until the background task has published the preferences (which may be null).
    private SharedPreferences awaitPrefs() {
        startInit();
        SharedPreferences prefs;
        synchronized (lock) {
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                }
            }
            prefs = this.prefs;
        }
        return prefs;
    }

    private void publishPrefs(SharedPreferences prefs) {
        synchronized (lock) {
            this.prefs = prefs;
            ready = true;
            helper.fireAll();
            lock.notifyAll();
        }
    }

    @Override
    public boolean store(String key, String value) {
        SharedPreferences prefs = awaitPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(PREF_KEY_PREFIX + key, value);
            edit.apply();
            return true;
        }
        return false;
    }

    @Override
    public String load(String key) {
        SharedPreferences prefs = awaitPrefs();
        if (prefs != null) {
            // A key never stored reads as null, the same result as an unavailable store.
            return prefs.getString(PREF_KEY_PREFIX + key, null);
        }
        return null;
    }

    @Override
    public void reset() {
        startInit();
    }

    private static class PrefsLoadTask extends AsyncTask<Void, Void, Void> {
        private final PrefsStorage owner;
        private final Context context;

        PrefsLoadTask(PrefsStorage storage) {
            owner = storage;
            context =  BoostApplication.getAppContext();
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            SharedPreferences prefs = null;
            try {
                // Keys are encrypted with AES256-SIV and values with AES256-GCM under a master key
                // from MasterKeyStore; any failure here, including creating that master key,
                // leaves prefs null.
                prefs = EncryptedPrefs.open(
                        PREF_FILE,
                        MasterKeyStore.getInstance().createMasterKey(),
                        context,
                        EncryptedPrefs.KeyScheme.AES256_SIV, EncryptedPrefs.ValueScheme.AES256_GCM);
            }
            catch (Throwable ignored) { }
            owner.publishPrefs(prefs);
            return null;
        }
    }

    private static final String PREF_FILE = "com.samsung.max.secure_prefs_" + SecureStorage.IMPL_VERSION_PREFS;
    private static final String PREF_KEY_PREFIX = "K_";
}
