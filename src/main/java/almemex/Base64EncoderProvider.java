/*
 * Supplies the standard JDK Base64 encoder through one static accessor.
 */
package almemex;

import java.util.Base64;

public abstract class Base64EncoderProvider {
    public static Base64.Encoder getEncoder() {
        return Base64.getEncoder();
    }
}
