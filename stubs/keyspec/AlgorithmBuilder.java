package keyspec;

import android.security.keystore.KeyGenParameterSpec;

/**
 * Stand-in for a key-spec helper of the AndroidX security library (no registry serves it here):
 * the block modes set on a key spec builder, through the platform's KeyGenParameterSpec.
 */
public final class AlgorithmBuilder {
    private AlgorithmBuilder() {
    }

    public static KeyGenParameterSpec.Builder setBlockModes(KeyGenParameterSpec.Builder builder, String[] blockModes) {
        return builder.setBlockModes(blockModes);
    }
}
