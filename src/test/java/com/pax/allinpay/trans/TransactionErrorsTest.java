package com.pax.allinpay.trans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.allinpay.usdk.core.model.TransComm;
import com.pax.allinpay.pack.PackagerException;
import com.pax.commonlib.exception.CommonException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TransactionErrorsTest extends TransTestBase {
    @Test
    public void unknownTransactionCodeIsRefused() throws Exception {
        approved(card("100"));
        CommonException e = failure(card("999"), link);
        assertEquals(TransactionException.TRANSACTION_ERR_TRANS, e.getExceptionCode());
        assertEquals("交易错误", e.getMessage());
    }

    @Test
    public void packRefusesBadAmountAndEntryMode() throws Exception {
        TransComm amount = card("100");
        amount.putLogValue(5, "12.30");
        CommonException e = failure(amount, link);
        assertEquals(PackagerException.PACKAGER_ERR_AMOUNT, e.getExceptionCode());
        assertEquals("金额错误", e.getMessage());

        TransComm entry = card("100");
        entry.putLogValue(19, "03");
        assertEquals(PackagerException.PACKAGER_ERR_ENTER_MODE, failure(entry, link).getExceptionCode());
    }

    @Test
    public void replyWithWrongMacIsRefused() throws Exception {
        HostLink tampering = new HostLink("127.0.0.1", host.getPort()) {
            @Override
            public byte[] onCommReceive(int length) {
                byte[] data = super.onCommReceive(length);
                if (length > 2)
                    data[data.length - 1] ^= 1;
                return data;
            }
        };
        CommonException e = failure(card("100"), tampering);
        assertEquals(PackagerException.PACKAGER_ERR_MAC, e.getExceptionCode());
        assertEquals("MAC校验错误", e.getMessage());
    }

    @Test
    public void walletReplyWithAnotherAmountIsRefused() throws Exception {
        TransComm sale = card("300");
        HostLink changing = new HostLink("127.0.0.1", host.getPort()) {
            @Override
            public int onCommSend(byte[] data) {
                sale.putLogValue(5, "000000012400"); // the host still answers 123.00
                return super.onCommSend(data);
            }
        };
        assertEquals(PackagerException.PACKAGER_ERR_TRANS_AMT, failure(sale, changing).getExceptionCode());
    }

    @Test
    public void declinedReplyReturnsItsCode() throws Exception {
        TransComm balance = run(card("112"), link); // the host knows no balance for this card
        assertEquals("14", balance.getRetCode());
        assertNull(balance.getLogValue(8));
    }

    @Test
    public void replyShorterThanItsLengthHeadIsRefused() throws Exception {
        HostLink cutting = new HostLink("127.0.0.1", host.getPort()) {
            @Override
            public byte[] onCommReceive(int length) {
                byte[] data = super.onCommReceive(length);
                return length > 2 ? Arrays.copyOf(data, length - 1) : data;
            }
        };
        assertEquals(TransactionException.TRANSACTION_ERR_RECV, failure(card("100"), cutting).getExceptionCode());
    }

    private CommonException failure(TransComm t, HostLink listener) throws Exception {
        try {
            run(t, listener);
        } catch (CommonException e) {
            return e;
        }
        fail();
        return null;
    }
}
