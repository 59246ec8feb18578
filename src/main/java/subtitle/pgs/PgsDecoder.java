/*
 * Decodes a PGS bitmap subtitle sample into cues. decode first inflates the sample if it is
 * zlib-compressed, then walks its segments, each a one-byte type, a two-byte length and a payload.
 * Palette, object and window segments fill one shared PgsDecodeState, and a type-128 segment turns
 * the gathered state into a bitmap Cue and clears it. The state is reset before each sample, so a
 * cue only ever uses segments from its own sample. The cues are returned as a PgsCueList that is
 * valid at every time.
 */
package subtitle.pgs;

import text.Cue;
import text.SubtitleDecoder;
import text.SubtitleOutput;

import util.ParsableByteArray;
import util.Util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.Inflater;

public final class PgsDecoder extends SubtitleDecoder {
    /**
     * Holds the incoming sample. After a successful inflation it is reset onto
     * decompressedBuffer's data.
     */
    private final ParsableByteArray rawBuffer = new ParsableByteArray();
    /**
     * Receives the inflated bytes and is reused across calls.
     */
    private final ParsableByteArray decompressedBuffer = new ParsableByteArray();
    /**
     * Created the first time a compressed sample appears, then reused for later samples.
     */
    private Inflater inflater;
    private final PgsDecodeState state = new PgsDecodeState();

    public PgsDecoder() {
        super("PgsDecoder");
    }

    /**
     * Inflates the buffer in place when its data starts with a zlib header.
     */
    private void inflateIfCompressed(ParsableByteArray buffer) {
        // 0x78 is the first byte of a zlib stream
        if (buffer.bytesLeft() > 0 && buffer.peekUnsignedByte() == 0x78) {
            if (inflater == null) {
                inflater = new Inflater();
            }
            // When Util.inflate returns false, the buffer is not reset onto the decompressed data.
            if (Util.inflate(buffer, decompressedBuffer, inflater)) {
                buffer.reset(decompressedBuffer.getData(), decompressedBuffer.limit());
            }
        }
    }

    /**
     * Reads a single PGS segment.
     */
    private static Cue readSegment(
            ParsableByteArray buffer,
            PgsDecodeState state) {
        // The limit caps where a segment may end; a length that runs past it means the sample is
        // truncated.
        int limit = buffer.limit();
        int segmentType = buffer.readUnsignedByte();
        int segmentLength = buffer.readUnsignedShort();

        // Example: if the header ends at position 3 and the length is 10, segmentEnd is 13, and a
        // limit of 12 makes this segment incomplete.
        int segmentEnd = buffer.getPosition() + segmentLength;
        Cue cue = null;
        if (segmentEnd > limit) {
            // Jumping to the limit leaves no bytes, which ends decode's loop, so one truncated
            // segment stops parsing of the rest of the sample.
            buffer.setPosition(limit);
            return null;
        }
        // Type 128 (0x80) closes a display set: the state gathered so far becomes a cue and is
        // cleared for the next set. Unknown types are simply stepped over through segmentEnd.
        if (segmentType != 128) {
            switch (segmentType) {
                case 0x14:
                    state.readPaletteSegment(buffer, segmentLength);
                    break;
                case 0x15:
                    state.readObjectData(buffer, segmentLength);
                    break;
                case 0x16:
                    state.readWindowSegment(buffer, segmentLength);
                    break;
                default:
                    break;
            }
        } else {
            cue = state.buildCue();
            state.reset();
        }
        // Moving to segmentEnd, whatever the reader consumed, keeps the stream aligned to the next
        // header even when a reader returned early or read fewer bytes.
        buffer.setPosition(segmentEnd);
        return cue;
    }

    @Override
    protected SubtitleOutput decode(byte[] data, int length, boolean reset) {
        rawBuffer.reset(data, length);
        inflateIfCompressed(rawBuffer);
        // Clearing here drops any partly read display set left over from the previous sample.
        state.reset();
        ArrayList<Cue> cues = new ArrayList<>();
        // Three bytes is the size of a segment header (type plus length), so fewer remaining bytes
        // cannot start a segment.
        while (rawBuffer.bytesLeft() >= 3) {
            Cue cue = readSegment(rawBuffer, state);
            if (cue != null) {
                cues.add(cue);
            }
        }
        // Wrapping the list as unmodifiable keeps callers from changing the one list that
        // PgsCueList returns for every time.
        return new PgsCueList(Collections.unmodifiableList(cues));
    }

    /**
     * Holds the information required to build a {@link Cue}.
     */
    private static final class PgsDecodeState {
        /**
         * Collects object data across fragments. Its limit is the expected total size, and its
         * position is how much has arrived so far.
         */
        private final ParsableByteArray buffer = new ParsableByteArray();
        /**
         * ARGB colors indexed by palette entry id (0-255). Ids missing from the latest palette
         * segment stay 0, which is fully transparent.
         */
        private final int[] palette = new int[256];

        /**
         * Width of the video.
         */
        private int videoWidth;
        /**
         * Height of the video.
         */
        private int videoHeight;
        /**
         * Window x.
         */
        private int windowX;
        /**
         * Window y.
         */
        private int windowY;
        /**
         * Object size in pixels, taken from the first object fragment.
         */
        private int objectWidth;
        private int objectHeight;
        /**
         * Set only once a palette segment with a valid length has been parsed.
         */
        private boolean hasPalette;


        /**
         * Called before every sample and after each built cue. The palette array is not cleared,
         * only hasPalette, so a later cue still needs a fresh palette segment.
         */
        public void reset() {
            videoWidth = 0;
            videoHeight = 0;
            windowX = 0;
            windowY = 0;
            objectWidth = 0;
            objectHeight = 0;
            buffer.resize(0);
            hasPalette = false;
        }

        /**
         * Reads 19 bytes: video width, video height, 11 skipped bytes, then window x and window y.
         * A shorter segment is ignored and keeps the earlier values.
         */
        private void readWindowSegment(ParsableByteArray buffer, int segmentLength) {
            if (segmentLength < 19) {
                return;
            }
            videoWidth = buffer.readUnsignedShort();
            videoHeight = buffer.readUnsignedShort();
            buffer.skipBytes(11);
            windowX = buffer.readUnsignedShort();
            windowY = buffer.readUnsignedShort();
        }

        /**
         * The segment is 2 header bytes followed by 5-byte entries, so a valid length is 5n+2. For
         * example, a length of 27 gives 27 / 5 = 5 entries, because integer division drops the 2.
         */
        private void readPaletteSegment(ParsableByteArray buffer, int segmentLength) {
            if (segmentLength % 5 != 2)
                return;

            buffer.skipBytes(2);
            // Clearing first means entries missing from this segment become transparent instead of
            // keeping old colors.
            Arrays.fill(palette, 0);

            int entryCount = segmentLength / 5;

            for (int i = 0; i < entryCount; i++) {
                int index = buffer.readUnsignedByte();
                int y = buffer.readUnsignedByte();
                int cr = buffer.readUnsignedByte();
                int cb = buffer.readUnsignedByte();
                int alpha = buffer.readUnsignedByte();
                // YCbCr to RGB
                int r = (int) (y + (cr - 128) * 1.402);
                // With y=235 and cr=cb=128, r, g and b are all 235. With cr=255 instead, r = 235 +
                // 127*1.402 = 413, which the clamp below cuts to 255.
                int g = (int) (y - (cb - 128) * 0.34414 - (cr - 128) * 0.71414);
                int b = (int) (y + (cb - 128) * 1.772);

                // Packs the color as ARGB. Alpha fills bits 24-31 unclamped, since it comes from a
                // byte and is already 0-255; clamped R, G and B follow.
                palette[index] =
                        (alpha << 24)
                                | (Util.constrainValue(r, 0, 255) << 16)
                                | (Util.constrainValue(g, 0, 255) << 8)
                                | Util.constrainValue(b, 0, 255);
            }
            hasPalette = true;
        }

        /**
         * The payload starts with 3 skipped bytes and a flags byte whose top bit marks the first
         * fragment of an object.
         */
        private void readObjectData(ParsableByteArray buffer, int segmentLength) {
            if (segmentLength < 4) {
                return;
            }

            buffer.skipBytes(3);
            boolean isFirstFragment = (buffer.readUnsignedByte() & 0x80) != 0;

            // Bytes left in this segment after the 4 header bytes read so far.
            int remainingFragmentSize = segmentLength - 4;
            if (isFirstFragment) {
                // A first fragment needs 7 more bytes: 3 for the total size, and 2 each for width
                // and height.
                if (remainingFragmentSize < 7) {
                    return;
                }

                int totalObjectDataSize = buffer.readUnsignedInt24();

                // The total counts the 4 width and height bytes, so the run-length data buffer is
                // sized total-4; for example, a total of 1004 gives 1000 bytes.
                if (totalObjectDataSize < 4) {
                    return;
                }

                objectWidth = buffer.readUnsignedShort();
                objectHeight = buffer.readUnsignedShort();
                this.buffer.resize(totalObjectDataSize - 4);
                // 11 = 4 header bytes + 3 size bytes + 4 dimension bytes already consumed.
                remainingFragmentSize = segmentLength - 11;
            }

            int fragmentPos = this.buffer.getPosition();
            int totalPos = this.buffer.limit();

            // At most the room left is copied, so surplus fragment bytes are dropped. A fragment
            // that arrives before any first fragment finds a zero-limit buffer and is ignored.
            if (fragmentPos < totalPos && remainingFragmentSize > 0) {
                int bytesToCopy = Math.min(remainingFragmentSize, totalPos - fragmentPos);
                buffer.readBytes(this.buffer.getData(), fragmentPos, bytesToCopy);
                this.buffer.setPosition(fragmentPos + bytesToCopy);
            }
        }

        public Cue buildCue() {
            // A cue needs window and video sizes, an object size, a palette and a fully received
            // object. For example, with a limit of 1000 but only 600 bytes copied, position 600
            // differs from 1000 and no cue is built.
            if (videoWidth == 0
                    || videoHeight == 0
                    || objectWidth == 0
                    || objectHeight == 0
                    || buffer.limit() == 0
                    || buffer.getPosition() != buffer.limit()
                    || !hasPalette) {
                return null;
            }

            // Rewinds to read the run-length data from its start.
            buffer.setPosition(0);
            int[] colors = new int[objectWidth * objectHeight];
            int colorsIndex = 0;

            // Run-length decoding of the object data
            while (colorsIndex < colors.length) {
                // A nonzero byte is one pixel of that palette color.
                int colorId = buffer.readUnsignedByte();

                if (colorId != 0) {
                    colors[colorsIndex++] = palette[colorId];
                } else {
                    // After a 0 byte, a zero flag byte emits nothing. Bit 0x40 selects a 14-bit
                    // run length, and bit 0x80 takes a palette color instead of 0. For example,
                    // 0x00 0xC1 0x2C 0x05 gives a run of (1<<8)|0x2C = 300 pixels of palette[5].
                    int switchBits = buffer.readUnsignedByte();
                    if (switchBits != 0) {
                        int runLength;
                        if ((switchBits & 0x40) == 0) {
                            runLength = switchBits & 0x3F;
                        } else {
                            runLength = ((switchBits & 0x3F) << 8) | buffer.readUnsignedByte();
                        }
                        int color = 0;
                        if ((switchBits & 0x80) != 0) {
                            color = palette[buffer.readUnsignedByte()];
                        }
                        // Clamping to colors.length keeps an overlong run from writing past the
                        // image, and the loop then ends because colorsIndex has passed the length.
                        Arrays.fill(
                                colors, colorsIndex, Math.min(colorsIndex + runLength, colors.length), color);
                        colorsIndex += runLength;
                    }
                }
            }

            // The colors array is row-major, holding objectWidth pixels per row across
            // objectHeight rows.
            Bitmap bitmap = Bitmap.createBitmap(colors, objectWidth, objectHeight, Bitmap.Config.ARGB_8888);


            // Position, line, size and bitmap height are fractions of the video size. For example,
            // windowX 480 on a video width of 1920 gives 0.25.
            return new Cue.Builder()
                    .setBitmap(bitmap)
                    .setPosition((float) windowX / videoWidth)
                    .setPositionAnchor(0)
                    .setLine((float) windowY / videoHeight, 0)
                    .setLineAnchor(0)
                    .setSize((float) objectWidth / videoWidth)
                    .setBitmapHeight((float) objectHeight / videoHeight)
                    .build();
        }
    }
}
