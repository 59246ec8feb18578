/*
 * Adapts JsonValueParser.readBoolean to the JsonValueReader interface, handing over the caller's
 * JsonReader and returning whatever that method yields.
 */
package app.json;

import android.util.JsonReader;

import java.io.IOException;

public final class JsonBooleanReader implements JsonValueParser.JsonValueReader {
  @Override
  public final Object read(JsonReader parentReader) throws IOException {
    return JsonValueParser.readBoolean(parentReader);
  }
}
