/*
 * Encodes typed values under FieldDescriptor keys. Each method returns a context so that calls can
 * be chained, and each may throw IOException.
 */
package app.encoding;

import java.io.IOException;

public interface FieldEncoderContext {
    FieldEncoderContext encodeDouble(FieldDescriptor fieldDescriptor, double value) throws IOException;

    FieldEncoderContext encodeLong(FieldDescriptor fieldDescriptor, long value) throws IOException;

    FieldEncoderContext encodeInt(FieldDescriptor fieldDescriptor, int value) throws IOException;

    FieldEncoderContext encodeBoolean(FieldDescriptor fieldDescriptor, boolean value) throws IOException;

    FieldEncoderContext encodeObject(FieldDescriptor fieldDescriptor, Object value) throws IOException;
}
