/*
 * Decodes subtitle buffers by delegating to a page decoder built from two IDs read from the first
 * initialization byte array, and wraps each decoded result as subtitle output.
 */
package dvb;

import subtitle.SubtitleDecoder;
import subtitle.SubtitleOutput;

import util.ParsableByteArray;

import java.util.List;

public final class DvbSubtitleDecoder extends SubtitleDecoder {
  private final DvbPageDecoder decoder;

  public DvbSubtitleDecoder(List list) {
    super("DvbDecoder");
    ParsableByteArray data = new ParsableByteArray((byte[]) list.get(0));
    int subtitleId = data.readUnsignedShort();
    int ancillarySubtitleId = data.readUnsignedShort();
    decoder = new DvbPageDecoder(subtitleId, ancillarySubtitleId);
  }

  @Override
  protected SubtitleOutput decode(byte[] data, int offset, boolean flag) {
    // A true flag calls reset on the page decoder before this buffer is decoded.
    if (flag) {
      decoder.reset();
    }
    return new DvbSubtitleWrapper(decoder.decode(data, offset));
  }
}
