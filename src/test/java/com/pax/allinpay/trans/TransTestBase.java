package com.pax.allinpay.trans;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.standin.AcquirerHost;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the host stand-in for each test and runs transactions through Transaction.doTrans as the
 * caller does.
 */
public abstract class TransTestBase {
    protected static final String PAN = "6222021234567890123";
    protected Context context;
    protected AcquirerHost host;
    protected HostLink link;

    @Before
    public void startHost() throws Exception {
        context = RuntimeEnvironment.getApplication();
        host = new AcquirerHost(context, 0);
        link = new HostLink("127.0.0.1", host.getPort());
    }

    @After
    public void stopHost() throws Exception {
        host.close();
    }

    /** The terminal's part of every request. */
    protected static TransComm request(String code) {
        TransComm t = new TransComm();
        t.putLogValue(3, code);
        t.putDataValue(26, "6000030000");
        t.putDataValue(27, "603100310000");
        t.putDataValue(12, "12345678");
        t.putDataValue(13, "123456789012345");
        t.putLogValue(9, "000042");
        t.putLogValue(11, "000007");
        return t;
    }

    /** A card transaction of 123.00 with PIN, both tracks, and its original for voids and refunds. */
    protected static TransComm card(String code) {
        TransComm t = request(code);
        t.putLogValue(13, PAN);
        t.putLogValue(19, "05");
        t.putLogValue(5, "000000012300");
        t.putLogValue(18, "2812");
        t.putLogValue(36, PAN + "=28121010000");
        t.putLogValue(37, "99" + PAN + "=1561560000000000000");
        t.putDataValue(7, "0123456789ABCDEF");
        t.putEmvValue(3, "001");
        t.putLogValue(10, "000041");
        t.putLogValue(12, "000007");
        t.putLogValue(16, "1215");
        t.putLogValue(21, "000000000001");
        t.putLogValue(23, "000001");
        return t;
    }

    protected TransComm run(TransComm t, TransCommListener listener) throws Exception {
        return (TransComm) Transaction.getInstance(context, listener).doTrans(t);
    }

    protected TransComm approved(TransComm t) throws Exception {
        TransComm rsp = run(t, link);
        assertEquals("00", rsp.getRetCode());
        return rsp;
    }
}
