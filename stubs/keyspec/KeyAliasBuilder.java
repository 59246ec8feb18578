package keyspec;

import android.security.keystore.KeyGenParameterSpec;

/**
 * Stand-in for a key-spec helper of the AndroidX security library (no registry serves it here):
 * a key spec builder for the alias and purposes, through the platform's KeyGenParameterSpec.
 */
public final class KeyAliasBuilder {
    private KeyAliasBuilder() {
    }

    public static KeyGenParameterSpec.Builder create(String alias, int purposes) {
        return new KeyGenParameterSpec.Builder(alias, purposes);
    }
}
