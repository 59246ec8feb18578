package keyspec;

import android.security.keystore.KeyGenParameterSpec;

/**
 * Stand-in for a key-spec helper of the AndroidX security library (no registry serves it here):
 * the key spec that a builder holds, through the platform's KeyGenParameterSpec.
 */
public final class KeySpecBuilder {
    private KeySpecBuilder() {
    }

    public static KeyGenParameterSpec build(KeyGenParameterSpec.Builder builder) {
        return builder.build();
    }
}
