/*
 * Encodes bare string and boolean values and returns a context for chaining.
 */
package app.encoding;

import java.io.IOException;

public interface ValueEncoderContext {
    ValueEncoderContext encodeString(String vc) throws IOException;

    ValueEncoderContext encodeBooleanValue(boolean vb) throws IOException;
}
