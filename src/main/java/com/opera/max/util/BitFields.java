package com.opera.max.util;

/**
 * Reads and writes unsigned fields of a byte array by bit position, the first bit being the
 * highest of byte 0 (network order).
 */
public final class BitFields {

    /** The bits from start up to end (exclusive); at most 32 of them. */
    public static final class BitRange {
        final int start;
        final int end;

        public BitRange(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    private BitFields() {
    }

    public static int read(byte[] bytes, BitRange range) {
        return readAt(bytes, 0, range);
    }

    /** Reads the field of the bytes that start at the offset (in bytes). */
    public static int readAt(byte[] bytes, int offset, BitRange range) {
        long value = 0;
        for (int bit = range.start; bit < range.end; bit++) {
            value = value << 1 | ((bytes[offset + bit / 8] >> (7 - bit % 8)) & 1);
        }
        return (int) value;
    }

    /** Writes the low bits of the value into the field. */
    public static void write(byte[] bytes, BitRange range, int value) {
        for (int bit = range.end - 1; bit >= range.start; bit--, value >>>= 1) {
            int mask = 1 << (7 - bit % 8);
            if ((value & 1) != 0) {
                bytes[bit / 8] |= mask;
            } else {
                bytes[bit / 8] &= ~mask;
            }
        }
    }

    /** The bytes of a followed by those of b. */
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
