/*
 * Pins down how Convert turns hex text into packed bytes and back, and how it reads a two-byte
 * value. It also checks that RingBuffer hands back bytes in write order, keeps only the newest
 * bytes when a write exceeds its capacity, and holds nothing after reset.
 */
package com.pax.commonlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.pax.commonlib.convert.Convert;
import com.pax.commonlib.utils.RingBuffer;

import org.junit.Test;

public class ConvertAndRingBufferTest {
    @Test
    public void convertsHexDigitsAndLengths() {
        assertArrayEquals(new byte[] { 0x12, (byte) 0xAB, (byte) 0xCF }, Convert.str2Bcd("12abCF"));
        // An odd digit count is padded with a leading 0, so "123" becomes 01 23.
        assertArrayEquals(new byte[] { 0x01, 0x23 }, Convert.str2Bcd("123"));
        // The character '=' is accepted and packs as the nibble D.
        assertArrayEquals(new byte[] { 0x12, (byte) 0xD4 }, Convert.str2Bcd("12=4"));
        assertEquals("12ABCF", Convert.bcd2Str(new byte[] { 0x12, (byte) 0xAB, (byte) 0xCF }));
        // The two bytes from offset 1 are read big-endian: 0x01, 0xF4 gives 500.
        assertEquals(0x01F4, Convert.byteArray2Short(new byte[] { 9, 0x01, (byte) 0xF4 }, 1));
        // The result is unsigned, so FF FF gives 65535 rather than -1.
        assertEquals(65535, Convert.byteArray2Short(new byte[] { (byte) 0xFF, (byte) 0xFF }, 0));
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesWhatIsNotHex() {
        Convert.str2Bcd("12+4");
    }

    @Test
    public void ringBufferHandsOutWhatItHoldsInOrder() {
        RingBuffer ring = new RingBuffer(4);
        byte[] out = new byte[6];
        assertEquals(0, ring.read(out, 0, 6));

        ring.write(new byte[] { 1, 2, 3 }, 3);
        assertEquals(2, ring.read(out, 0, 2));
        // Only byte 3 is unread, and five more bytes arrive, so a capacity of 4 keeps only the
        // newest four: 5, 6, 7, 8.
        ring.write(new byte[] { 4, 5, 6, 7, 8 }, 5); // wraps; 3 is overwritten as the oldest
        // Six bytes are asked for but four are returned; they land from offset 2, so 1 and 2 from
        // the first read stay in place.
        assertEquals(4, ring.read(out, 2, 6));
        assertArrayEquals(new byte[] { 1, 2, 5, 6, 7, 8 }, out);

        ring.write(new byte[] { 9 }, 1);
        // Reset drops the unread 9, so the next read returns 0.
        ring.reset();
        assertEquals(0, ring.read(out, 0, 1));
    }
}
