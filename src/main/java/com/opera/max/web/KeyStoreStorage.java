/*
 * Secure-storage backend that encrypts each value with one AES key and keeps ciphertext and IV in
 * a private SharedPreferences file. A background KeyLoadTask obtains that key: it loads or creates
 * an RSA pair in the Android key store, then unwraps the stored AES key or generates and wraps a
 * new one. publishKey stores the result and sets ready under the lock, and store and load block in
 * awaitKey until then. If unwrapping keeps failing, tryResetKeyStore wipes the file and the key
 * store entry and the task retries, up to five resets counted across all runs.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.opera.max.BoostApplication;
import com.opera.max.util.Clock;
import com.opera.max.util.TimerRegistry;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class KeyStoreStorage implements SecureStorage.SecureStorageImpl {
    /**
     * Guards secretKey and ready; awaitKey waits on it and publishKey notifies it.
     */
    private final Object lock = new Object();
    /**
     * Set by startKeyLoad and never cleared, so at most one KeyLoadTask is started per instance.
     */
    private boolean keyLoading;
    private SecretKey secretKey;
    /**
     * True once a load has finished, even when secretKey ended up null.
     */
    private boolean ready;
    private final SecureRandom random = new SecureRandom();
    private final SharedPreferences prefs;
    private final TimerRegistry helper;

    /**
     * The name ends with the key store implementation version, which keeps this file apart from
     * the one PrefsStorage uses.
     */
    private static final String PREF_FILE = "com.samsung.max.secure_prefs_" + SecureStorage.IMPL_VERSION_KEYSTORE;
    /**
     * Reset counter; it survives tryResetKeyStore because it is written back after the clear.
     */
    private static final String PREF_RESET_COUNT = "RC";
    private static final String PREF_KEY_PREFIX = "K_";
    private static final String PREF_IV_PREFIX = "IV_";
    /**
     * AES has a 16-byte block, the IV length CBC mode requires.
     */
    private static final int IV_BYTES = 16;

    KeyStoreStorage() {
        helper = new TimerRegistry();
        prefs = BoostApplication.getAppContext().getSharedPreferences(PREF_FILE, 0);
        startKeyLoad();
    }

    private void startKeyLoad() {
        // No task starts while Clock.isSupported() is false; since keyLoading stays false then, a
        // later call tries again.
        if (Clock.isSupported() && !keyLoading) {
            keyLoading = true;
            new KeyLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    @Override
    public boolean store(String key, String value) {
        SecretKey secretKey = awaitKey();
        if (secretKey != null) {
            // A null value removes both the ciphertext and the IV entry and counts as success.
            if (value == null) {
                prefs.edit().putString(PREF_KEY_PREFIX + key, null).putString(PREF_IV_PREFIX + key, null).apply();
                return true;
            }
            // A fresh random IV per write makes equal values encrypt differently; it is stored
            // Base64-encoded beside the value, e.g. key pin uses entries K_pin and IV_pin.
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);
            String cipherText = encrypt(secretKey, iv, value);
            if (cipherText != null) {
                prefs.edit().putString(PREF_KEY_PREFIX + key, cipherText)
                        .putString(PREF_IV_PREFIX + key, Base64.encodeToString(iv, 0)).apply();
                return true;
            }
        }
        // False when no key was published or encryption failed; nothing is written then.
        return false;
    }

    @Override
    public String load(String key) {
        SecretKey secretKey = awaitKey();
        if (secretKey != null) {
            String cipherText = prefs.getString(PREF_KEY_PREFIX + key, null);
            String ivText = prefs.getString(PREF_IV_PREFIX + key, null);
            // Both entries must exist; a value without its IV, or an IV without its value, reads
            // as null.
            if (cipherText != null && ivText != null) {
                try {
                    return decrypt(secretKey, Base64.decode(ivText, 0), cipherText);
                } catch (Exception ignored) {}
            }
        }
        return null;
    }

    @Override
    public void reset() {
        // Only calls startKeyLoad, so a key already loaded or loading is kept as it is.
        startKeyLoad();
    }

    private static String decrypt(SecretKey secretKey, byte[] iv, String cipherText) {
        String result = null;
        if (secretKey != null) {
            try {
                byte[] encrypted = Base64.decode(cipherText, 0);
                // Mode 2 is Cipher.DECRYPT_MODE; any decoding or decryption error yields null
                // rather than an exception.
                Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
                cipher.init(2, secretKey, new IvParameterSpec(iv));
                byte[] decrypted = cipher.doFinal(encrypted);
                result = new String(decrypted, StandardCharsets.UTF_8);
            } catch (Exception ignored) {}
        }
        return result;
    }

    private static String encrypt(SecretKey secretKey, byte[] iv, String plainText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/ISO10126Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            // Plain text is encoded as UTF-8, matching the UTF-8 decoding in decrypt.
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, 0);
        } catch (Exception e) {
            return null;
        }
    }

    // Blocks until the background task has published the key (which may be null).
    private SecretKey awaitKey() {
        startKeyLoad();
        SecretKey secretKey;
        synchronized (lock) {
            // Interrupts are swallowed and the wait resumes, so the caller stays blocked until
            // publishKey runs.
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                }
            }
            secretKey = this.secretKey;
        }
        return secretKey;
    }

    private KeyPair loadOrCreateKeyPair(Context context)
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException {
        KeyPairGeneratorSpec spec;
        PublicKey publicKey;
        PrivateKey privateKey;
        // The Android key store must be loaded, with a null parameter, before it can be queried.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        boolean hasEntry = keyStore.containsAlias("SamsungMaxSecurePrefs");
        // The AG flag marks an entry this code generated; after tryResetKeyStore clears the
        // preferences the flag is gone, so a leftover entry is deleted and a new pair made.
        if (hasEntry && !prefs.getBoolean("AG", false)) {
            keyStore.deleteEntry("SamsungMaxSecurePrefs");
            hasEntry = false;
        }
        if (!hasEntry) {
            // The certificate runs from the epoch start to a fixed end date with serial number 1;
            // in this code the pair only wraps and unwraps the AES key.
            Date start = new Date(0L);
            Date end = new Date(2461449600000L);
            spec = new KeyPairGeneratorSpec.Builder(context).setAlias("SamsungMaxSecurePrefs")
                    .setSubject(new X500Principal("CN=Example Corp,O=Example Org"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start)
                    .setEndDate(end).build();
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            keyGen.initialize(spec);
            KeyPair kp = keyGen.generateKeyPair();
            // commit writes the flag synchronously, so it is stored before the new pair wraps any
            // key.
            prefs.edit().putBoolean("AG", true).commit();
            return kp;
        } else {
            // Existing pair: the public key comes from its certificate and the private key from
            // the key store entry.
            publicKey = keyStore.getCertificate("SamsungMaxSecurePrefs").getPublicKey();
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("SamsungMaxSecurePrefs", null);
            privateKey = privateKeyEntry.getPrivateKey();
        }
        return new KeyPair(publicKey, privateKey);
    }

    // The AES key is stored in the preferences wrapped with the RSA key pair from the key store.
    private SecretKey unwrapAesKey(Context context)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableEntryException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        KeyPair keyPair = loadOrCreateKeyPair(context);
        String wrappedKey = prefs.getString("AK", null);
        SecretKey generated;
        // First run, or after a reset: generate a 128-bit AES key, wrap it with the RSA public key
        // and store the result Base64-encoded under AK.
        if (wrappedKey == null) {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(128);
            SecretKey secretKey = keyGen.generateKey();
            generated = null;
            if (secretKey != null) {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                // Mode 1 is Cipher.ENCRYPT_MODE.
                cipher.init(1, keyPair.getPublic());
                byte[] encoded = cipher.doFinal(secretKey.getEncoded());
                if (encoded != null) {
                    prefs.edit().putString("AK", Base64.encodeToString(encoded, 0)).apply();
                    return secretKey;
                }
            }
        } else {
            byte[] wrapped = Base64.decode(wrappedKey, 0);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // Mode 2 decrypts with the private key and the raw bytes are rebuilt into an AES key;
            // a pair that no longer matches makes this throw, which the task counts as a failure.
            cipher.init(2,keyPair.getPrivate());
            byte[] kenc = cipher.doFinal(wrapped);
            return  new SecretKeySpec(kenc, 0, kenc.length, "AES");
        }
        // Reached only when key generation or wrapping returned null; the task then treats the
        // load as failed.
        return generated;
    }

    private void publishKey(SecretKey secretKey) {
        synchronized (lock) {
            this.secretKey = secretKey;
            ready = true;
            // helper.fireAll runs and every awaitKey waiter is woken while the lock is still held,
            // after ready is set.
            helper.fireAll();
            lock.notifyAll();
        }
    }

    // Wipes the stored data and the key store entry, at most max times over the app's life.
    private boolean tryResetKeyStore(int max) {
        try {
            int resets = prefs.getInt(PREF_RESET_COUNT, 0);
            // A max of 0 or below, or a count already at max, refuses the reset; with max 5, the
            // sixth request ever returns false.
            if (max <= 0 || resets >= max) {
                return false;
            }
            // clear() removes every entry, AK and AG included, before the incremented count is put
            // back; commit makes it synchronous.
            prefs.edit().clear().putInt(PREF_RESET_COUNT, resets + 1).commit();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry("SamsungMaxSecurePrefs");
        }
        catch (Throwable ignored) { }
        // Also true when the key store steps threw, so the caller still retries.
        return true;
    }

    private static class KeyLoadTask extends AsyncTask<Void, Void, Void> {
        private final KeyStoreStorage owner;
        private final Context context;

        private KeyLoadTask(KeyStoreStorage storage) {
            owner = storage;
            context = BoostApplication.getAppContext();
        }

        @Override
        protected Void doInBackground(Void... voidArr) {
            SecretKey secretKey = null;
            do {
                try {
                    secretKey = owner.unwrapAesKey(context);
                }
                catch (Throwable ignored) { }
            } while ((secretKey != null || owner.tryResetKeyStore(5)) && secretKey == null);
            // Published even when null, so blocked store and load calls wake and fail rather than
            // wait on.
            owner.publishKey(secretKey);
            return null;
        }
    }
}
