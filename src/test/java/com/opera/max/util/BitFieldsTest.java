package com.opera.max.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * DnsScanner builds and reads DNS messages through BitFields: fields are numbered from the
 * highest bit of the first byte, in network order.
 */
public class BitFieldsTest {
    private static final BitFields.BitRange RESPONSE = new BitFields.BitRange(16, 17);
    private static final BitFields.BitRange RECURSION_DESIRED = new BitFields.BitRange(23, 24);
    private static final BitFields.BitRange RCODE = new BitFields.BitRange(28, 32);
    private static final BitFields.BitRange QUESTIONS = new BitFields.BitRange(32, 48);

    @Test
    public void writesAndReadsHeaderFieldsInNetworkOrder() {
        byte[] header = new byte[12];
        BitFields.write(header, RECURSION_DESIRED, 1);
        BitFields.write(header, QUESTIONS, 0x0102);

        assertArrayEquals(new byte[] {0, 0, 0x01, 0, 0x01, 0x02, 0, 0, 0, 0, 0, 0}, header);
        assertEquals(1, BitFields.read(header, RECURSION_DESIRED));
        assertEquals(0x0102, BitFields.read(header, QUESTIONS));

        // A response with rcode 3 (no such name); writing 0 clears a field again.
        header[2] = (byte) 0x81;
        header[3] = 0x03;
        BitFields.write(header, RECURSION_DESIRED, 0);
        assertEquals(1, BitFields.read(header, RESPONSE));
        assertEquals(3, BitFields.read(header, RCODE));
        assertEquals((byte) 0x80, header[2]);
    }

    @Test
    public void readsAFieldAtAByteOffset() {
        byte[] message = {0x7f, (byte) 0xc0, 0x0c, 0x00, 0x0c};
        // A compressed name pointer at offset 1: tag 11, then the 14-bit offset 12.
        assertEquals(3, BitFields.readAt(message, 1, new BitFields.BitRange(0, 2)));
        assertEquals(12, BitFields.readAt(message, 1, new BitFields.BitRange(2, 16)));
        assertEquals(12, BitFields.readAt(message, 1, new BitFields.BitRange(16, 32)));
    }
}
