/*
 * Runs four transaction types in one sequence through the test base's card() and approved()
 * helpers, and checks what each request carries or each response returns. The first case unpacks
 * the bytes the test link captured, using the packager's own ISO 8583 template. The sale's
 * response then feeds the signature upload. That upload's data value 25 is built by receipt() from
 * the ReceiptElements table, so the assertions fix the receipt's TLV layout.
 */
package com.pax.allinpay.trans.uploadSignature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allinpay.usdk.core.model.TransComm;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.trans.TransTestBase;
import com.pax.commonlib.convert.Convert;
import com.pax.commonlib.dataformat.Tlv;
import com.pax.util.iso8583.Iso8583;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UploadsTest extends TransTestBase {
    /**
     * Three EMV TLV items back to back, each a tag, a one-byte length and the value: 9F37 with 4
     * bytes, 82 with 2 bytes and 9F10 with 7 bytes.
     */
    private static final String IC_DATA = "9F3704AABBCCDD" + "82027C00" + "9F10070601120360AC00";

    @Test
    public void offlineScriptSignatureAndOnlineIcUploads() throws Exception {
        TransComm offline = card("116");
        offline.putEmvValue(4, IC_DATA);
        offline.putLogValue(34, "001");
        assertEquals("000000012300", approved(offline).getLogValue(5));
        Iso8583 sent = new Iso8583(context);
        sent.loadTemplate(IPackager.getTempleteStream());
        // The first two bytes of the captured message are skipped, so the unpack starts at the
        // header the template describes.
        sent.unpack(Arrays.copyOfRange(link.sent, 2, link.sent.length));
        assertTrue(new String(sent.getField("60")).endsWith("62")); // paper receipt: no e-signature

        TransComm script = card("117");
        script.putDataValue(3, "000000");
        script.putLogValue(32, "12345678");
        script.putEmvValue(4, "DF3105");
        assertEquals("00", approved(script).getRetCode());

        TransComm sale = card("100");
        sale.putEmvValue(4, IC_DATA);
        TransComm saleRsp = approved(sale);
        TransComm signature = card("118");
        // Copying the sale response's log value 20 onto the upload ties the upload to that sale.
        signature.putLogValue(20, saleRsp.getLogValue(20));
        signature.putDataValue(25, receipt(sale, saleRsp));
        signature.putLogValue(51, "0A0B0C");
        // The receipt must carry each of IC_DATA's three values, with its length byte unchanged,
        // under an FF tag of its own.
        assertTrue(signature.getDataValue(25).contains("FF2604AABBCCDD" + "FF27027C00" + "FF2B070601120360AC00"));
        assertTrue(signature.getDataValue(25).contains("FF3003414243"));
        assertEquals("000042", approved(signature).getLogValue(9));

        TransComm icDetail = card("119");
        icDetail.putLogValue(39, IC_DATA);
        icDetail.putDataValue(32, "01");
        TransComm detail = approved(icDetail);
        assertEquals(12, detail.getLogValue(20).length());
    }

    /** The receipt's TLV data, in hex, as the terminal builds it after the sale. */
    private static String receipt(TransComm sale, TransComm saleRsp) {
        sale.putDataValue(34, "测试商户");
        sale.putDataValue(10, "01");
        sale.putLogValue(32, "0800010000");
        sale.putLogValue(31, "01020000");
        sale.putLogValue(14, saleRsp.getLogValue(14));
        sale.putLogValue(15, saleRsp.getLogValue(15));
        sale.putEmvValue(1, "3");
        sale.putEmvValue(10, "ABC");
        StringBuilder hex = new StringBuilder();
        // Each element that yields an item is written as its tag in hex, its length as two hex
        // digits, then its value in hex. Elements with no data give null and are left out. For
        // example, emv value 10 "ABC" appears as FF30, 03, 414243.
        for (ReceiptElements element : ReceiptElements.values()) {
            Tlv.TlvItem item = ReceiptElements.getElement(element, sale);
            if (item != null) {
                hex.append(Convert.bcd2Str(element.getTag()))
                        .append(String.format("%02X", item.getValue().length))
                        .append(Convert.bcd2Str(item.getValue()));
            }
        }
        return hex.toString();
    }
}
