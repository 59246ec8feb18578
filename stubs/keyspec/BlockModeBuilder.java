package keyspec;

import android.security.keystore.KeyGenParameterSpec;

/**
 * Stand-in for a key-spec helper of the AndroidX security library (no registry serves it here):
 * the encryption paddings set on a key spec builder, through the platform's KeyGenParameterSpec.
 */
public final class BlockModeBuilder {
    private BlockModeBuilder() {
    }

    public static KeyGenParameterSpec.Builder setEncryptionPaddings(KeyGenParameterSpec.Builder builder, String[] paddings) {
        return builder.setEncryptionPaddings(paddings);
    }
}
