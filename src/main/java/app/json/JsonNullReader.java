/*
 * Adapts JsonValueParser.readNull to the JsonValueReader interface, forwarding the given
 * JsonReader unchanged and returning that method's result.
 */
package app.json;

import android.util.JsonReader;

import java.io.IOException;

public final class JsonNullReader implements JsonValueParser.JsonValueReader {
  @Override
  public final Object read(JsonReader parentReader) throws IOException {
    return JsonValueParser.readNull(parentReader);
  }
}
