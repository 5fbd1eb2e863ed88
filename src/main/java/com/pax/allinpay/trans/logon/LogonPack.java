/*
 * Builds the 0800 request with trace, terminal, merchant, field 60 and a field 63 value, and
 * parses and checks the 0810 reply. pack keeps the request in a field. For a 00 reply, unpack
 * checks the reply's trace, terminal and merchant numbers against that request, so pack must run
 * on the same instance first. On success the reply's field 62 is kept as data value 32, which
 * CardBinDownLoadEndPack.pack sends out again as its own field 62.
 */
package com.pax.allinpay.trans.logon;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.pack.PackagerException;
import com.pax.commonlib.convert.Convert;
import com.pax.util.iso8583.Iso8583;

import java.io.InputStream;

class LogonPack extends IPackager<TransComm,byte[]> {

    private static final String MSG_ID_REQ = "0800";
    private static final String MSG_ID_RSP = "0810";
    private static final String NET_MANAGE_CODE = "003"; // 网络管理信息码 签到
    private static final String FUNC_CODE = "00";

    /**
     * Request from the last pack call, read back by unpack for the trace, terminal and merchant
     * comparisons.
     */
    private TransComm transComm;
    private Context context;

    public LogonPack(Context context, TransCommListener listener) {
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

            // Field 60 is 00, then log value 11, then 003; log value 11 of 000789 gives
            // 00000789003.
            f60 += transComm.getLogValue(11);
            f60 += NET_MANAGE_CODE;

            iso8583.setFieldValue("60", f60);

            // 用户自定义域
            String temp = transComm.getDataValue(10);
            // Data value 10 defaults to 01 when null or empty, and a space is appended in every
            // case, so the default field 63 is 01 followed by a space.
            if(temp == null || temp.length()== 0) temp="01";
            temp += " ";
            iso8583.setFieldValue("63", temp);

            byte[] packData = iso8583.pack();
            return packData;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in building, including from the template stream, is reported as
            // PACKAGER_ERR_PACK.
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
        buff = iso8583.getField("h");
        // The reply header is split at character 10 into data values 26 and 27, the reverse of the
        // join pack makes.
        rspTransComm.putDataValue(26, new String(buff).substring(0, 10));
        rspTransComm.putDataValue(27, new String(buff).substring(10));

        // 应答码
        buff = iso8583.getField("39");
        if (buff == null) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
        }
        rspTransComm.setRetCode(new String(buff));
        // Non-00 replies return with only the header and response code filled, skipping every
        // later check and field.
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
        // The echoed trace number must equal log value 9 of the request, or PACKAGER_ERR_TRANCE_NO
        // is raised.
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
            // Characters 2 to 7 of field 60 become log value 11; 00000789003 yields 000789.
            rspTransComm.putLogValue(11, new String(buff).substring(2, 8));
        }

        // 用户自定义域
        buff = iso8583.getField("62");
        if (buff != null) {
            // Field 62 is kept as the text Convert.bcd2Str makes of it in data value 32; when the
            // field is absent, data value 32 stays unset.
            rspTransComm.putDataValue(32, Convert.bcd2Str(buff));
        }

        return rspTransComm;
    }
}
