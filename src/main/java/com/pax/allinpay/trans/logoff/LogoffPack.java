/*
 * Builds the 0820 request carrying the trace number, terminal and merchant numbers and field 60,
 * and parses and checks the 0830 reply. pack keeps the request in a field. For a 00 reply, unpack
 * rejects the message if its trace, terminal or merchant number differs from that request, so pack
 * must run on the same instance first. A reply with any other code comes back carrying only that
 * code.
 */
package com.pax.allinpay.trans.logoff;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.pack.PackagerException;
import com.pax.util.iso8583.Iso8583;

import java.io.InputStream;

class LogoffPack extends IPackager<TransComm,byte[]> {

    private static final String MSG_ID_REQ = "0820";
    private static final String MSG_ID_RSP = "0830";
    private static final String NET_MANAGE_CODE = "002"; // 网络管理信息码 签退
    private static final String FUNC_CODE = "00";

    /**
     * Request from the last pack call; unpack compares log value 9 and data values 12 and 13
     * against it, so it must be set by pack first.
     */
    private TransComm transComm;
    private Context context;

    public LogoffPack(Context context, TransCommListener listener) {
        this.context = context;
    }

    @Override
    public byte[] pack(TransComm trComm) throws PackagerException {
        transComm = trComm;
        try {

            Iso8583 iso8583 = new Iso8583(context);
            iso8583.resetAll();
            iso8583.resetValue();
            InputStream input = getTempleteStream();
            iso8583.loadTemplate(input);

            // h+m
            String pHeader = transComm.getDataValue(26) + transComm.getDataValue(27);
            iso8583.setFieldValue("h", pHeader);
            iso8583.setFieldValue("m", MSG_ID_REQ);

            // 受卡机系统跟踪号
            iso8583.setFieldValue("11", transComm.getLogValue(9));

            // 终端名称
            iso8583.setFieldValue("41", transComm.getDataValue(12));

            // 商户编号
            iso8583.setFieldValue("42", transComm.getDataValue(13));

            // 域60
            String f60 = FUNC_CODE;

            // Field 60 is 00, then log value 11, then 002; with log value 11 of 000456 it reads
            // 00000456002.
            f60 += transComm.getLogValue(11);
            f60 += NET_MANAGE_CODE;

            iso8583.setFieldValue("60", f60);

            byte[] packData = iso8583.pack();
            return packData;
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure inside the try, whatever its cause, surfaces as PACKAGER_ERR_PACK.
            throw new PackagerException(PackagerException.PACKAGER_ERR_PACK);
        }

    }

    @Override
    public TransComm unpack(byte[] rsp) throws PackagerException {

        Iso8583 iso8583 = new Iso8583(context);
        iso8583.resetAll();
        iso8583.resetValue();
        try {
            InputStream input = getTempleteStream();
            iso8583.loadTemplate(input);
            iso8583.unpack(rsp);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PackagerException(PackagerException.PACKAGER_ERR_UNPACK);
        }

        byte[] buff;

        TransComm rspTransComm = new TransComm();

        // 应答码
        buff = iso8583.getField("39");
        // A reply without field 39 is treated as malformed and raises PACKAGER_ERR_BAG before
        // anything else is read.
        if (buff == null) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
        }
        rspTransComm.setRetCode(new String(buff));
        // Non-00 codes return at once, so the message type and identifier checks below apply only
        // to an accepted reply.
        if (!new String(buff).equals("00")) {
            return rspTransComm;
        }

        // 消息类型
        buff = iso8583.getField("m");
        if ((buff == null) || (!new String(buff).equals(MSG_ID_RSP))) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);
        }

        // 受卡机系统跟踪号
        buff = iso8583.getField("11");
        // The trace number must echo log value 9 of the request exactly; the echoed value is then
        // copied into the reply as log value 9.
        if ((buff == null) || (!new String(buff).equals(transComm.getLogValue(9)))) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_TRANCE_NO);
        }
        rspTransComm.putLogValue(9, new String(buff));

        // 终端名称
        buff = iso8583.getField("41");
        if ((buff == null) || (!new String(buff).equals(transComm.getDataValue(12)))) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_POS_ID);
        }

        // 商户编号
        buff = iso8583.getField("42");
        if ((buff == null) || (!new String(buff).equals(transComm.getDataValue(13)))) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_MERCH_NO);
        }

        // 交易时间
        buff = iso8583.getField("12");
        if (buff != null) {
            // Fields 12 and 13 are optional; they become log values 14 and 15 only when present.
            rspTransComm.putLogValue(14, new String(buff));
        }

        // 交易日期
        buff = iso8583.getField("13");
        if (buff != null) {
            rspTransComm.putLogValue(15, new String(buff));
        }

        // 域60
        buff = iso8583.getField("60");
        if (buff != null) {
            rspTransComm.putDataValue(31, new String(buff));
            // Characters 2 to 7 of field 60 become log value 11, the slice pack filled after the
            // function code; 00000456002 gives 000456.
            rspTransComm.putLogValue(11, new String(buff).substring(2, 8));
        }

        return rspTransComm;
    }
}
