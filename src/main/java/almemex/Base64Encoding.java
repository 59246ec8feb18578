/*
 * Encodes a byte array to a Base64 string with the encoder the caller passes in.
 */
package almemex;

import java.util.Base64;

public abstract class Base64Encoding {

    public static String encode(Base64.Encoder encoder, byte[] bytes) {
        return encoder.encodeToString(bytes);
    }
}
