package com.pax.allinpay.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.allinpay.usdk.core.model.TransComm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransactionJobsTest extends TransTestBase {
    @Test
    public void signOnAndSignOff() throws Exception {
        TransComm logon = approved(request("107"));
        assertEquals("000007", logon.getLogValue(11));
        assertEquals("00000007003", logon.getDataValue(31));
        assertEquals("000042", approved(request("108")).getLogValue(9));
    }

    @Test
    public void saleVoidRefundAndBalance() throws Exception {
        TransComm sale = card("100");
        sale.putEmvValue(4, "9F3704AABBCCDD");
        TransComm saleRsp = approved(sale);
        assertEquals("000000012300", saleRsp.getLogValue(5));
        assertEquals("9F3704AABBCCDD", saleRsp.getDataValue(24));
        assertEquals(12, saleRsp.getLogValue(20).length());

        TransComm saleVoid = card("101");
        saleVoid.putLogValue(21, saleRsp.getLogValue(20));
        assertNotNull(approved(saleVoid).getLogValue(22));

        TransComm refund = card("102");
        assertEquals("001", approved(refund).getLogValue(34));

        host.setBalance(PAN, 4567800);
        TransComm balance = approved(card("112"));
        assertEquals("000004567800", balance.getLogValue(8));
        assertEquals("C", balance.getLogValue(7));
    }

    @Test
    public void preAuthorisationAndItsCompletion() throws Exception {
        for (String code : new String[] { "103", "104", "105", "106", "113" }) {
            TransComm rsp = approved(card(code));
            assertEquals(code, "000000012300", rsp.getLogValue(5));
            assertEquals(code, 6, rsp.getLogValue(22).length());
        }
    }

    @Test
    public void reversals() throws Exception {
        for (String code : new String[] { "100", "101", "103", "104", "105", "106" }) {
            TransComm reversal = card(code);
            reversal.putDataValue(33, "1");
            reversal.setRetCode("98");
            assertEquals(code, "00", run(reversal, link).getRetCode());
        }
    }

    @Test
    public void settlementAndBatchUploadEnd() throws Exception {
        TransComm settle = request("114");
        String[] totals = { "1", "500", "2", "24600", "0", "0", "0", "0" };
        for (int i = 0; i < totals.length; i++)
            settle.putTotalValue(i + 1, totals[i]);
        TransComm settled = approved(settle);
        assertEquals("000000024600" + "002" + "000000000500" + "001" + "0" + "000000000000" + "000"
                + "000000000000" + "000" + "0", settled.getDataValue(TransComm.DA_FIELD_30_REF_DATA));

        TransComm end = request("115");
        end.putDataValue(30, settled.getDataValue(30));
        assertEquals(settled.getDataValue(30), approved(end).getDataValue(30));
    }

    @Test
    public void parameterAndCardBinDownloads() throws Exception {
        TransComm term = request("120");
        term.putDataValue(32, "0102");
        assertEquals("0102", approved(term).getDataValue(32));

        for (String code : new String[] { "121", "122" }) {
            TransComm emv = request(code);
            emv.putDataValue(6, "380");
            emv.putDataValue(32, "9F0607A0000003330101");
            assertNotNull(code, approved(emv).getLogValue(14));
        }
        for (String code : new String[] { "123", "124" }) {
            TransComm bin = request(code);
            bin.putDataValue(32, "000");
            assertEquals(code, "000007", approved(bin).getLogValue(11));
        }
    }

    @Test
    public void rateInquiry() throws Exception {
        assertEquals("000000012300", approved(card("125")).getLogValue(5));
    }

    @Test
    public void barcodePayments() throws Exception {
        TransComm sale = card("109");
        sale.putLogValue(19, "01");
        sale.putLogValue(62, "123");
        sale.putDataValue(32, "134567890123456789");
        assertEquals("123", approved(sale).getLogValue(62));

        TransComm saleVoid = card("110");
        saleVoid.putLogValue(25, "000009");
        assertEquals("000000012300", approved(saleVoid).getLogValue(5));

        assertNotNull(approved(card("111")).getLogValue(20));

        TransComm check = card("126");
        check.putLogValue(4, "109");
        check.putDataValue(32, "134567890123456789");
        assertEquals("134567890123456789", approved(check).getDataValue(32));
    }

    @Test
    public void walletPayments() throws Exception {
        TransComm sale = card("300");
        sale.putDataValue(28, "wallet order");
        sale.putDataValue(29, "AB12");
        TransComm saleRsp = approved(sale);
        assertEquals("wallet order", saleRsp.getDataValue(28));
        assertEquals("41423132", saleRsp.getDataValue(29));

        assertNotNull(approved(card("301")).getLogValue(20));

        TransComm check = card("302");
        check.putLogValue(4, "300");
        assertEquals("000000012300", approved(check).getLogValue(5));
    }

    @Test
    public void orderPayments() throws Exception {
        TransComm pay = card("127");
        pay.putDataValue(28, "订单");
        pay.putDataValue(37, "ORDER-1");
        assertEquals("ORDER-1", approved(pay).getDataValue(37));

        TransComm query = card("128");
        query.putDataValue(29, "1234");
        assertEquals("31323334", approved(query).getDataValue(29));

        assertEquals("000042", approved(card("129")).getLogValue(9));
    }
}
