/*
 * Keeps one master key in the Android keystore and records in private shared preferences that the
 * key was created. The key specification is built once when the class loads, and getInstance
 * creates the single store on first use. createMasterKey brings the keystore entry and the
 * preference flag into agreement, then calls MasterKeyEncoder.getOrCreate and returns the alias it
 * gives.
 */
package com.opera.max.web;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;

import com.opera.max.BoostApplication;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import keyspec.AlgorithmBuilder;
import keyspec.BlockModeBuilder;
import keyspec.KeyAliasBuilder;
import keyspec.KeySpecBuilder;
import keyspec.MasterKeyEncoder;
import keyspec.PaddingBuilder;

public class MasterKeyStore
{
    private static MasterKeyStore instance;
    private static final KeyGenParameterSpec masterKeySpec;
    private final SharedPreferences preferences;
    
    static {
        MasterKeyStore.instance = null;
        masterKeySpec = buildKeySpec();
    }
    
    private MasterKeyStore() {
        // Mode 0 is Context.MODE_PRIVATE.
        this.preferences = BoostApplication.getAppContext().getSharedPreferences("com.samsung.max.robust_master_keys", 0);
    }
    
    private static KeyGenParameterSpec buildKeySpec() {
        // Describes a key under the same alias string that also serves as the preference flag,
        // with GCM block mode, no padding and a 256-bit size. The builder calls are nested, so the
        // innermost call runs first.
        return KeySpecBuilder.build(PaddingBuilder.setKeySize(BlockModeBuilder.setEncryptionPaddings(AlgorithmBuilder.setBlockModes(KeyAliasBuilder.create("_samsung_max_security_master_key_", 3), new String[] { "GCM" }), new String[] { "NoPadding" }), 256));
    }
    
    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized MasterKeyStore getInstance() {
        if (MasterKeyStore.instance == null) {
            MasterKeyStore.instance = new MasterKeyStore();
        }
        return MasterKeyStore.instance;
    }
    
    // Drops a key left from an earlier install that was never recorded in the preferences, then gets or creates the key
    String createMasterKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        final boolean keyCreated = this.preferences.getBoolean("_samsung_max_security_master_key_", false);
        // A keystore entry without the flag is deleted, so getOrCreate makes a new key and the key
        // and flag stay in step.
        if (keyStore.containsAlias("_samsung_max_security_master_key_") && !keyCreated) {
            keyStore.deleteEntry("_samsung_max_security_master_key_");
        }
        final String masterKeyAlias = MasterKeyEncoder.getOrCreate(MasterKeyStore.masterKeySpec);
        // The flag is written only after getOrCreate returns, so if getOrCreate throws, the flag
        // stays unset and the next call deletes any entry that was left. commit writes
        // synchronously, so the flag is stored before the alias is returned.
        if (!keyCreated) {
            this.preferences.edit().putBoolean("_samsung_max_security_master_key_", true).commit();
        }
        return masterKeyAlias;
    }
}
