package com.opera.max.util;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Reading server JSON: values that may be null, and checks that a record has its fields.
 */
public final class JSONUtils {

    /** A record that misses a field it needs, or holds a bad value. */
    public static class ValidationException extends IOException {
        public ValidationException(String message) {
            super(message);
        }
    }

    private JSONUtils() {
    }

    /** The next string, or null for a JSON null. */
    public static String readString(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        return reader.nextString();
    }

    public static String nextStringOrNull(JsonReader reader) throws IOException {
        return readString(reader);
    }

    public static Integer readInteger(JsonReader reader) throws IOException {
        return readInteger(reader, null);
    }

    /** The next int, or the default for a JSON null. */
    public static Integer readInteger(JsonReader reader, Integer defValue) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return defValue;
        }
        return reader.nextInt();
    }

    public static int readInt(JsonReader reader, int defValue) throws IOException {
        return readInteger(reader, defValue);
    }

    /** An array of strings (its null items skipped); a JSON null gives an empty list. */
    public static List<String> readStringList(JsonReader reader) throws IOException {
        List<String> result = new ArrayList<>();
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return result;
        }
        reader.beginArray();
        while (reader.hasNext()) {
            String value = readString(reader);
            if (value != null) {
                result.add(value);
            }
        }
        reader.endArray();
        return result;
    }

    /** The next value, whatever it is, as JSON text. */
    public static String readValue(JsonReader reader) throws IOException {
        StringWriter out = new StringWriter();
        JsonWriter writer = new JsonWriter(out);
        copyValue(reader, writer);
        writer.flush();
        return out.toString();
    }

    private static void copyValue(JsonReader reader, JsonWriter writer) throws IOException {
        switch (reader.peek()) {
            case BEGIN_ARRAY:
                reader.beginArray();
                writer.beginArray();
                while (reader.hasNext()) {
                    copyValue(reader, writer);
                }
                reader.endArray();
                writer.endArray();
                break;
            case BEGIN_OBJECT:
                reader.beginObject();
                writer.beginObject();
                while (reader.hasNext()) {
                    writer.name(reader.nextName());
                    copyValue(reader, writer);
                }
                reader.endObject();
                writer.endObject();
                break;
            case BOOLEAN:
                writer.value(reader.nextBoolean());
                break;
            case NUMBER:
                writer.value(new java.math.BigDecimal(reader.nextString()));
                break;
            case NULL:
                reader.nextNull();
                writer.nullValue();
                break;
            default:
                writer.value(reader.nextString());
                break;
        }
    }

    /** Throws when the field of the record was missing (null). */
    public static void requireField(Object value, String record, String field) throws ValidationException {
        if (value == null) {
            throw new ValidationException(record + ": missing field " + field);
        }
    }

    public static void checkField(Object value, String record, String field) throws ValidationException {
        requireField(value, record, field);
    }

    public static void require(Object value, String record, String field) throws ValidationException {
        requireField(value, record, field);
    }

    public static void checkRequired(Object value, String record, String field) throws ValidationException {
        requireField(value, record, field);
    }

    /** Only logs a missing field, for records that do without it. */
    public static void logMissingField(Object value, String record, String field) {
        if (value == null) {
            Logger.log(record, "missing field ", field);
        }
    }
}
