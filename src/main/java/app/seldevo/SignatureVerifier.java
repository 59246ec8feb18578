/*
 * Checks RSA signatures over strings against a public key fixed for the app build. The key text is
 * picked once at class initialisation, from the feature-flag edition and, in the default case, the
 * app's package name. Each verify call parses that text and runs a SHA1withRSA check. Malformed
 * signatures, rejected keys and failed checks return false, while a missing crypto algorithm
 * becomes a RuntimeException.
 */
package app.seldevo;

import android.text.TextUtils;
import android.util.Base64;

import com.opera.max.BoostApplication;
import com.opera.max.util.FeatureFlags;

import app.ui.StringUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public abstract class SignatureVerifier {
    /**
     * Set once at class load, so later changes to the edition or package name do not affect it.
     */
    private static final String publicKey = pickKey();

    /**
     * Decodes Base64 with default flags and reads the bytes as an X.509-encoded RSA public key. A
     * bad key spec becomes an IOException; a missing RSA implementation is treated as
     * unrecoverable.
     */
    private static PublicKey parsePublicKey(final String key) throws IOException {
        try {
            final byte[] data = Base64.decode(key, 0);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(data));
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (final InvalidKeySpecException e) {
            throw new IOException("Invalid key specification: " + e);
        }
    }

    /**
     * One named edition has its own key and two others share a second key. Every other edition
     * uses the last key, unless the app runs under one specific test package name, which has its
     * own key.
     */
    private static String pickKey() {
        switch (FeatureFlags.getEdition()) {
            case SAMSUNG_GO:
                return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtsLB3dx/d3d7cx//wpm6W1z4h10dAK/F/6Cf6kOaXft1Tx/CrcEKkc8maW28nsZH5Y9rtlG6S8ntFwSrv9FUNmjqZHzWrG2XHlP4qvJyxar0kxr+uzjHT41v89JkJwvf2JRqe8TIt3bnlzaj4sGVWMl7j7IP4nts9aqbiftpCT31JruXjwxwLRjG5CLBQoM4Ruqqlzz6cVTkTwetwoqzDsFuDuzZiag2hT8ciTJittOeyfDful75BGnqKPgz7uoe8hgIfB+KFVr5haMNhHsGZUNvBtqr6Iy5J7CzKabwPm429UsnMuf1bGCjh2GCWQLL3t7OgbI2PQYS9nO+z4IPNQIDAQAB";
            case SAMSUNG_OEM:
            case SAMSUNG_OEM_PUBLIC_MODE:
                return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxrkmRXIaE5gry2HCTaCo7Ec+hmoWXcZPxODUxQfX5XSLajK3MIiRgYTunByIYoeSyDYIG+lb6Z1Pfj4O5K8eBwmBNoQtyLykZwDXGIdvY/dHGch+RQC9gZ8EXJAuYvIxWLvM9hwqK1rBVoJIz+2t9wnKxCdIWBvi2nKezY2p2jV21Gi6m+CQuXcAjqsSbkEFY7kf4hC84xVEr3GlVTaPjZ6DPqntmrRKxw5jEEEjI/waE0OrwtsDrqBHCTSdKKdl4yU/iDjiAxcrWTfaZQny2QCk03TDoqYGvbKsFhHvtFWx88W+sI0pgq0bRHPRqVUbCq5223bjiYRVz2T2DIPVEwIDAQAB";
            default:
                if (StringUtils.equals("com.opera.max.paymenttest", BoostApplication.getAppContext()
                        .getPackageName())) {
                    return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoQFGA3drMwK84uo7i1cBFQVp8QszHFYLeNZ7fRmwY6WpOghHUopV1aXrwHvBBdX87YuEhqpztj0a4+PmdXu+rYBwoz7kqrx+TPxuXOP3hf3FaWkRxRY5CbXJdmkfhAm3GY+F/fxlB/eJt+cXge0wAQ1GguQ/bIuRMVDbYISy4ZYI/JyBXwrGp6TpDcv3JQZZhzCG4Bd0oqkQzI+NohkOhThljEBEGAGta95RTEhDAuQWyoP5n3E7MPR3BWpEI0Um7BRFdh9plHJ+2Rt9r1ntGyUR1J9zvOpjr1hpdvmJEggFoAmzKs/fkffS+Y4/rctQy6170BmTFreDt/34TNSuwwIDAQAB";
                }
                return "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAh0lEY/3oGXW84zc58ghCAbu8gThX4AcGCNtDN4zQQlnut//swy4vZvKQaCGlDwopEZcfvmUop9vhRaZwl+p2fCxhnp8b1JloPDmCoCZiXnQbCWO9V/Rbt/Teua5Tn0eQV5RC+97HCsUQjdiNNRPd3R9FC2e5YUJM2VMBUdLsPEj1KGhc0ObOrTSpSHu+Y2DKhTRigFXU13pUun+AFCkQw92DPclm30jLNuKGZ+NHdCTX/Z1yeRca9aIwBzXrLZuJRgrUxXhYIvZemwZRsMxtqELERogF7bbomR93622viZ0toTM3eJ7Y+M5mURtH3E08qkGgcQdCvrVBRW19HplCCQIDAQAB";
        }
    }

    /**
     * Returns false when the signature is not valid Base64, the engine rejects the key or
     * signature, or the signature does not match. The data is signed as its bytes in the platform
     * default charset.
     */
    public static boolean verifySignature(final PublicKey key, final String data, final String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, 0);
        } catch (final IllegalArgumentException e) {
            return false;
        }

        boolean verified;
        try {
            final Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes());
            verified = sig.verify(signatureBytes);
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (final InvalidKeyException | SignatureException e) {
            return false;
        }
        if (!verified) {
            return false;
        }

        return true;
    }

    /**
     * Verifies against the key chosen at load. Throws IOException if that key text cannot be
     * parsed.
     */
    static boolean verify(final String data, final String signature) throws IOException {
        return verifyWithKey(publicKey, data, signature);
    }

    /**
     * Null or empty data, key or signature returns false before any key is parsed.
     */
    private static boolean verifyWithKey(final String key, final String data, final String signature) throws IOException {
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(key) || TextUtils.isEmpty(signature)) {
            return false;
        }

        return verifySignature(parsePublicKey(key), data, signature);
    }

}
