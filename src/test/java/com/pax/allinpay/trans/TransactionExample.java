package com.pax.allinpay.trans;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.pax.allinpay.standin.AcquirerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example, run by name (mvn -q test -Dtest=TransactionExample): sign-on, a sale, its void and the
 * settlement against the host stand-in, printing what each reply brought back.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionExample {
    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (AcquirerHost host = new AcquirerHost(context, 0)) {
            Transaction transaction = Transaction.getInstance(context, new HostLink("127.0.0.1", host.getPort()));

            TransComm logon = request("107", "000001");
            show("sign-on", (TransComm) transaction.doTrans(logon));

            TransComm sale = request("100", "000002");
            sale.putLogValue(13, "6222021234567890123");
            sale.putLogValue(19, "01");
            sale.putLogValue(5, "000000012300");
            TransComm saleRsp = (TransComm) transaction.doTrans(sale);
            show("sale", saleRsp);

            TransComm saleVoid = request("101", "000003");
            saleVoid.putLogValue(13, "6222021234567890123");
            saleVoid.putLogValue(19, "01");
            saleVoid.putLogValue(5, "000000012300");
            saleVoid.putLogValue(21, saleRsp.getLogValue(20));
            saleVoid.putLogValue(10, "000002");
            saleVoid.putLogValue(12, "000001");
            saleVoid.putLogValue(16, saleRsp.getLogValue(15));
            show("sale void", (TransComm) transaction.doTrans(saleVoid));

            TransComm settle = request("114", "000004");
            String[] totals = { "0", "0", "1", "12300", "0", "0", "0", "0" };
            for (int i = 0; i < totals.length; i++)
                settle.putTotalValue(i + 1, totals[i]);
            show("settlement", (TransComm) transaction.doTrans(settle));
        }
    }

    private static TransComm request(String code, String trace) {
        TransComm t = TransTestBase.request(code);
        t.putLogValue(9, trace);
        return t;
    }

    private static void show(String name, TransComm rsp) {
        System.out.println(name + ": return code " + rsp.getRetCode() + ", time " + rsp.getLogValue(14) + ", date "
                + rsp.getLogValue(15) + ", reference " + rsp.getLogValue(20) + ", authorisation "
                + rsp.getLogValue(22));
    }
}
