/*
 * Builds the 0800 request that sends data value 32 as field 62, along with the terminal and
 * merchant numbers and field 60. It also parses and checks the 0810 reply. pack keeps the request
 * in a field, and unpack compares the reply's fields 41 and 42 against it, so pack must run on the
 * same instance before unpack. Each call builds a fresh Iso8583 from the same template stream and
 * reports failures as PackagerException codes.
 */
package com.pax.allinpay.trans.cardbindownloadend;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.pack.PackagerException;
import com.pax.util.iso8583.Iso8583;

import java.io.InputStream;

/**
 * 组包解包文件
 */
public class CardBinDownLoadEndPack extends IPackager<TransComm,byte[]> {

    private static final String MSG_ID_REQ = "0800";
    private static final String MSG_ID_RSP = "0810";
    private static final String NET_MANAGE_CODE = "395"; // 网络管理信息码
    private static final String FUNC_CODE = "00";

    /**
     * Request from the last pack call; unpack reads data values 12 and 13 from it, so it is null
     * until pack has run.
     */
    private TransComm transComm;
    private Context context;

    public CardBinDownLoadEndPack(Context context, TransCommListener listener) {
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
            // The header is data values 26 and 27 joined; unpack splits the reply header at
            // character 10, which lines up with this join only when data value 26 is 10 characters
            // long.
            iso8583.setFieldValue("h", pHeader);
            iso8583.setFieldValue("m", MSG_ID_REQ);


            // 终端名称

            iso8583.setFieldValue("41", transComm.getDataValue(12));


            // 商户编号
            iso8583.setFieldValue("42", transComm.getDataValue(13));


            // Field 60 is FUNC_CODE, then log value 11, then NET_MANAGE_CODE; with log value 11 of
            // 000123 it reads 00000123395.
            String f60 = FUNC_CODE;

            f60 += transComm.getLogValue(11);
            f60 += NET_MANAGE_CODE;

            iso8583.setFieldValue("60", f60);


            // Sends data value 32, the slot that LogonPack.unpack fills from its reply field 62.
            iso8583.setFieldValue("62", transComm.getDataValue(32));

            byte[] packData = iso8583.pack();
            return packData;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while building, whether from the template or a field value, is reported
            // only as PACKAGER_ERR_PACK.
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
        rspTransComm.putDataValue(26, new String(buff).substring(0, 10));
        rspTransComm.putDataValue(27, new String(buff).substring(10));




        // 应答码
        buff = iso8583.getField("39");
        if (buff == null) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
        }
        rspTransComm.setRetCode(new String(buff));
        // Any response code other than 00 returns at once with only the header and code set, so
        // the message type, terminal and merchant checks below run only for 00.
        if (!new String(buff).equals("00")) {
            return rspTransComm;
        }

        // 消息类型
        buff = iso8583.getField("m");
        if ((buff == null) || (!new String(buff).equals(MSG_ID_RSP))) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);
        }

        // 终端名称
        buff = iso8583.getField("41");
        // Terminal and merchant numbers must equal what pack sent, otherwise a 00 reply is still
        // rejected.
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
            // Characters 2 to 7 of field 60 become log value 11, the part pack placed after the
            // two-character function code; 00000123395 yields 000123.
            rspTransComm.putLogValue(11, new String(buff).substring(2, 8));
        }



        return rspTransComm;
    }
}
