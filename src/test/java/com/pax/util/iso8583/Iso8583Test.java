/*
 * Loads a small ISO 8583 template, packs one message that uses every field kind in it, and
 * compares the hex byte by byte. It then unpacks that message with a second instance and reads
 * each field back. The error test checks three codes: an over-long value raised at pack time, a
 * message cut short raised at unpack time, and a bad format string given to setFieldFormat.
 */
package com.pax.util.iso8583;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pax.commonlib.convert.Convert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

@RunWith(RobolectricTestRunner.class)
public class Iso8583Test {
    /**
     * Lengths of variable fields are BCD. ".." takes a one-byte prefix and "..." a two-byte
     * prefix, as the packed "04" for field 2 and "0011" for field 60 show; there is no secondary
     * bitmap.
     */
    private static final String TEMPLATE = "<iso8583 secondary_bitmap=\"NO\" var_len_format=\"BCD\">"
            + "<h format=\"N22\"/><m format=\"N4\"/>"
            + "<f2 format=\"B..32\"/><f4 format=\"N12\"/><f11 format=\"N6\"/><f41 format=\"ANS8\"/>"
            + "<f60 format=\"N...19\" align=\"L\"/><f63 format=\"ANS...999\"/><f64 format=\"B8\"/>"
            + "</iso8583>";

    private Iso8583 iso;

    @Before
    public void setUp() throws Exception {
        iso = new Iso8583(RuntimeEnvironment.getApplication());
        iso.loadTemplate(new ByteArrayInputStream(TEMPLATE.getBytes("utf-8")));
    }

    @Test
    public void packsAndUnpacksEveryKindOfField() throws Exception {
        iso.setFieldValue("h", "6000030000603100310000");
        iso.setFieldValue("m", "0200");
        iso.setFieldValue("2", new byte[] { 0x16, 0x62, 0x25, (byte) 0xFF });
        iso.setFieldValue("4", "100");
        iso.setFieldValue("11", "000123");
        iso.setFieldValue("41", "T1");
        iso.setFieldValue("60", "22000001000");
        iso.setFieldValue("63", "01 ");
        iso.setFieldValue("64", new byte[8]);
        byte[] packed = iso.pack();

        String hex = Convert.bcd2Str(packed);
        // Field 4 "100" is left-padded to 12 digits and field 41 "T1" is space-padded to 8 bytes.
        // Field 60 has 11 digits with left alignment, so a trailing 0 fills its sixth byte, while
        // its length prefix still says 11.
        String expected = "6000030000603100310000" + "0200"
                + "5020000000800013" // bitmap: 2, 4, 11, 41, 60, 63, 64
                + "04" + "166225FF" + "000000000100" + "000123" + Convert.bcd2Str("T1      ".getBytes())
                + "0011" + "220000010000" + "0003" + Convert.bcd2Str("01 ".getBytes()) + "0000000000000000";
        assertEquals(expected, hex);
        iso.setFieldValue("41", (byte[]) null);
        // The bitmap sits after the 22 header digits and 4 type digits, at hex offsets 26 to 42;
        // clearing field 41 zeroes its byte, 80 to 00.
        assertEquals("5020000000000013", Convert.bcd2Str(iso.pack()).substring(26, 42)); // 41 no longer marked

        Iso8583 back = new Iso8583(RuntimeEnvironment.getApplication());
        back.loadTemplate(new ByteArrayInputStream(TEMPLATE.getBytes("utf-8")));
        back.unpack(packed);
        assertEquals("6000030000603100310000", new String(back.getField("h")));
        assertEquals("0200", new String(back.getField("m")));
        assertArrayEquals(new byte[] { 0x16, 0x62, 0x25, (byte) 0xFF }, back.getField("2"));
        assertEquals("000000000100", new String(back.getField("4")));
        assertEquals("T1      ", new String(back.getField("41")));
        // The prefix length 11 drops the pad digit, so field 60 comes back exactly as it was set.
        assertEquals("22000001000", new String(back.getField("60")));
        assertEquals("01 ", new String(back.getField("63")));
        // A field the bitmap does not mark comes back as null.
        assertNull(back.getField("3"));
    }

    @Test
    public void fieldErrorsRaiseTheirCodes() throws Exception {
        iso.setFieldValue("h", "6000030000603100310000");
        iso.setFieldValue("m", "0200");
        // Field 11 is N6, so seven digits must make pack fail.
        iso.setFieldValue("11", "1234567");
        expect(Iso8583Exception.ISO8583_ERR_PACK_FIELD_VALUE_TOO_LONG, "field value too long for packing");

        iso.setFieldValue("11", "123456");
        iso.setFieldValue("63", "0123456789");
        byte[] packed = iso.pack();
        // Dropping the last byte cuts field 63's data short of its declared 10 bytes.
        byte[] cut = new byte[packed.length - 1];
        System.arraycopy(packed, 0, cut, 0, cut.length);
        try {
            iso.unpack(cut);
            fail();
        } catch (Iso8583Exception e) {
            assertEquals(Iso8583Exception.ISO8583_ERR_UNPACK_DATA_OUT_OF_RANGE, e.getExceptionCode());
        }

        try {
            // A two-dot length with a maximum of 100 is refused, while B..32 in the template is
            // accepted.
            iso.setFieldFormat("5", "N..100", "");
            fail();
        } catch (Iso8583Exception e) {
            assertEquals(Iso8583Exception.ISO8583_ERR_FIELD_FORMAT, e.getExceptionCode());
        }
    }

    /**
     * Packs the current fields and requires the failure to carry both the given code and the exact
     * message.
     */
    private void expect(int code, String message) {
        try {
            iso.pack();
            fail();
        } catch (Iso8583Exception e) {
            assertEquals(code, e.getExceptionCode());
            assertEquals(message, e.getMessage());
        }
    }
}
