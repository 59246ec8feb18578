/*
 * Process-wide entry point for storing and reading secret string values, delegating to one of two
 * SecureStorageImpl backends chosen on the first getInstance call. The choice is recorded as an
 * impl_version integer in a plain preferences file so later runs reuse it, and getValue, putValue
 * and reset forward to that backend.
 */
package com.opera.max.web;

import android.content.SharedPreferences;

import com.opera.max.util.FeatureFlags;

import com.opera.max.BoostApplication;

public class SecureStorage {

    interface SecureStorageImpl {
        boolean store(String key, String value);
        String load(String key);
        void reset();
    }

    private static SecureStorage instance = null;

    private final SecureStorageImpl _impl;

    private SecureStorage() {
        final SharedPreferences prefs =
                BoostApplication.getAppContext().getSharedPreferences("com.samsung.max.secure_prefs", 0);
        // Reads 0 on first run, matching neither version, so the feature flag decides; e.g. with
        // the flag on, 0 selects PrefsStorage and records 23.
        final int impl = prefs.getInt("impl_version", 0);
        // Once the key store implementation has been used, it stays in use.
        if (FeatureFlags.useSecurePrefs &&
                impl != IMPL_VERSION_KEYSTORE) {
            _impl = new PrefsStorage();
            if (impl != IMPL_VERSION_PREFS) {
                prefs.edit().putInt("impl_version", IMPL_VERSION_PREFS).apply();
            }
        }
        else {
            _impl = new KeyStoreStorage();
            if (impl != IMPL_VERSION_KEYSTORE) {
                prefs.edit().putInt("impl_version", IMPL_VERSION_KEYSTORE).apply();
            }
        }
    }

    public static synchronized SecureStorage getInstance() {
        if (instance == null) {
            instance = new SecureStorage();
        }
        return instance;
    }

    public void reset() {
        _impl.reset();
    }

    public String getValue(String key) {
        return _impl.load(key);
    }

    public boolean putValue(String key, String value) {
        return _impl.store(key, value);
    }

    public static final int IMPL_VERSION_KEYSTORE = 21;
    public static final int IMPL_VERSION_PREFS = 23;
}
