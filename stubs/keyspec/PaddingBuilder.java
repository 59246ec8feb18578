package keyspec;

import android.security.keystore.KeyGenParameterSpec;

/**
 * Stand-in for a key-spec helper of the AndroidX security library (no registry serves it here):
 * the key size set on a key spec builder, through the platform's KeyGenParameterSpec.
 */
public final class PaddingBuilder {
    private PaddingBuilder() {
    }

    public static KeyGenParameterSpec.Builder setKeySize(KeyGenParameterSpec.Builder builder, int keySize) {
        return builder.setKeySize(keySize);
    }
}
