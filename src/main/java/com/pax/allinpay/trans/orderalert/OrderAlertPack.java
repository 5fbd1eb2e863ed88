/*
 * Builds a 0220 message carrying card, amount, PIN and chip data and closed by a MAC, and parses
 * the 0230 reply and verifies its MAC. The listener supplies card-data encryption through
 * Utils.encryptData and the MAC through onCalcMac. In both directions the MAC is taken over the
 * bytes from offset 11 up to the last 8. pack keeps the request in a field and also writes data
 * values 3 and 31 into it. unpack compares the reply's trace, terminal and merchant numbers with
 * that request, so pack must run on the same instance first.
 */
package com.pax.allinpay.trans.orderalert;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.pack.PackagerException;
import com.pax.allinpay.trans.utils.Utils;
import com.pax.commonlib.convert.Convert;
import com.pax.commonlib.utils.CommonUtils;
import com.pax.util.iso8583.Iso8583;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

class OrderAlertPack extends IPackager<TransComm, byte[]> {

    //advice
    private static final String MSG_ID_REQ = "0220";
    private static final String MSG_ID_RSP = "0230";
    static final String NET_MANAGE_CODE = "000"; // 网络管理信息码
    static final String SERVICE_CODE = "00";
    static final String PROC_CODE = "999998"; // 处理码
    static final String FUNC_CODE = "01"; // 功能码

    /**
     * Request from the last pack call, which pack also updates with data values 3 and 31; unpack's
     * matching checks read it.
     */
    private TransComm transComm;
    private Context context;
    /**
     * Supplies card-data encryption and MAC calculation to both pack and unpack.
     */
    private TransCommListener listener;

    public OrderAlertPack(Context context, TransCommListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public byte[] pack(TransComm trComm) throws PackagerException {
        transComm = trComm;
        try {
            String temp = "";
            String PIN = "";
            int len = 0;
            Iso8583 iso8583 = new Iso8583(context);
            iso8583.resetAll();
            iso8583.resetValue();
            InputStream input = getTempleteStream();
            iso8583.loadTemplate(input);

            // h+m
            String pHeader = transComm.getDataValue(26) + transComm.getDataValue(27);
            iso8583.setFieldValue("h", pHeader);
            iso8583.setFieldValue("m", MSG_ID_REQ);

            // 主账号
            temp = transComm.getLogValue(13);
            // With no account number, a run of sixteen zeros is encrypted and sent instead, so
            // field 2 is set in both branches.
            if (temp != null && temp.length() > 0)
                iso8583.setFieldValue("2", Utils.encryptData(temp, false, listener));
            else
                iso8583.setFieldValue("2", Utils.encryptData("0000000000000000", false, listener));

            // 处理码
            iso8583.setFieldValue("3", PROC_CODE);
            // The processing code is also written back into the caller's request as data value 3.
            transComm.putDataValue(3, PROC_CODE);

            // 交易金额
            temp = transComm.getLogValue(5);
            // The amount must parse as a long; null or non-numeric text fails here with PACKAGER_ERR_AMOUNT,
            // which the outer catch passes on.
            try {
                Long.parseLong(temp);
            } catch (Exception e1) {
                e1.printStackTrace();
                throw new PackagerException(PackagerException.PACKAGER_ERR_AMOUNT);
            }
            iso8583.setFieldValue("4", temp);

            // 受卡机系统跟踪号
            iso8583.setFieldValue("11", transComm.getLogValue(9));

            // 失效日期
            temp = transComm.getLogValue(18);
            // The expiry date is sent only when it is exactly 4 characters long; any other length
            // leaves field 14 out.
            if (temp != null && temp.length() == 4)
                iso8583.setFieldValue("14", temp);

            // 服务点输入代码
            iso8583.setFieldValue("22", "012");

            // 卡序列号
            temp = transComm.getEmvValue(3);
            if (temp != null && temp.length() > 0)
                iso8583.setFieldValue("23", temp);

            // 服务点条件代码
            iso8583.setFieldValue("25", SERVICE_CODE);

            // 服务点PIN获取码
            PIN = transComm.getDataValue(7);
            // A non-empty data value 7 is treated as the PIN; its presence switches on field 26
            // here and fields 52 and 53 below.
            if (PIN != null && PIN.length() > 0)
                iso8583.setFieldValue("26", "12");

            // 二磁道数据
            temp = transComm.getLogValue(36);
            if (temp != null && temp.length() > 0)
                iso8583.setFieldValue("35", Utils.encryptData(temp, false, listener));

            // 三磁道数据
            temp = transComm.getLogValue(37);
            // Track 3 is encrypted with the flag true, while the account number and track 2 use
            // false.
            if (temp != null && temp.length() > 0)
                iso8583.setFieldValue("36", Utils.encryptData(temp, true, listener));

            // 终端名称
            iso8583.setFieldValue("41", transComm.getDataValue(12));
            // 商户编号
            iso8583.setFieldValue("42", transComm.getDataValue(13));

            // 服务点输入信息
            temp = transComm.getDataValue(28);
            if (temp != null && temp.length() > 0)
                iso8583.setFieldValue("46", temp);

            // 持卡人证件信息
            temp = transComm.getDataValue(29);
            if (temp != null && temp.length() > 0)
                iso8583.setFieldValue("47", temp);
            // 交易货币代码
            iso8583.setFieldValue("49", "156");

            // 个人识别密码
            if (PIN != null && PIN.length() > 0) {
                iso8583.setFieldValue("52", Convert.str2Bcd(PIN));
                // 安全控制信息
                iso8583.setFieldValue("53", "2600000000000000");
            }

            // IC卡数据域
            temp = transComm.getEmvValue(4);
            // Chip data from EMV value 4 is converted with Convert.str2Bcd and sent only when
            // non-empty.
            if (temp != null && temp.length() > 0)
                iso8583.setFieldValue("55", Convert.str2Bcd(temp));

            // 域60
            String f60 = FUNC_CODE; // 功能码
            // Field 60 is FUNC_CODE, log value 11, NET_MANAGE_CODE, then 60, 0000 and data value
            // 35 or a default 00. With log value 11 of 000123 and no data value 35 it is
            // 0100012300060000000, 19 characters.
            f60 += transComm.getLogValue(11);
            f60 += NET_MANAGE_CODE; // 网络管理信息码
            temp = "60";

            temp += ("0000");

            String f60_7 = transComm.getDataValue(35);
            if (f60_7 != null && f60_7.length() > 0) temp += f60_7;
            else temp += "00";
            f60 += temp;
            iso8583.setFieldValue("60", f60);
            // The finished field 60 is also stored in the request as data value 31.
            transComm.putDataValue(31, f60);

            // 用户自定义域
            temp = transComm.getDataValue(32);
            // Field 62 is sent only when data value 32 is non-empty.
            if (temp != null && temp.length() > 0)
                iso8583.setFieldValue("62", temp);

            // MAC
            iso8583.setFieldValue("64", new byte[8]);

            // Field 64 is packed as eight zero bytes so the MAC slot is the last 8 bytes of
            // packData. The MAC is taken over everything after the first 11 bytes, slot excluded,
            // and written over those last 8. For a 100-byte message it covers 81 bytes and
            // replaces bytes 92 to 99.
            byte[] packData = iso8583.pack();
            len = packData.length;
            byte[] calMacBuf = new byte[len - 11 - 8];
            System.arraycopy(packData, 11, calMacBuf, 0, len - 11 - 8);
            byte[] mac = listener.onCalcMac(calMacBuf);
            // A null MAC is reported as PACKAGER_ERR_CALCMAC.
            if (mac == null) {
                throw new PackagerException(PackagerException.PACKAGER_ERR_CALCMAC);
            } else {
                System.arraycopy(mac, 0, packData, len - 8, 8);
            }
            return packData;
        } catch (PackagerException e) {
            // PackagerException is rethrown unchanged, so amount and MAC errors keep their own
            // codes instead of becoming PACKAGER_ERR_PACK.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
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
        // join in pack.
        rspTransComm.putDataValue(26, new String(buff).substring(0, 10));
        rspTransComm.putDataValue(27, new String(buff).substring(10));

        // 应答码
        buff = iso8583.getField("39");
        if (buff == null) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
        }
        rspTransComm.setRetCode(new String(buff));
        // Non-00 replies return here with only the header and code, so neither the field checks
        // nor the MAC check below run for them.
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
        // The echoed trace number must equal log value 9 of the request.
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

        // 失效日期
        buff = iso8583.getField("14");
        if (buff != null) {
            rspTransComm.putLogValue(18, new String(buff));
        }

        // 清算日期
        buff = iso8583.getField("15");
        if (buff != null) {
            rspTransComm.putLogValue(17, new String(buff));
        }


        // 受理机构标识码
        buff = iso8583.getField("32");
        if (buff != null) {
            // Field 32 is trimmed of surrounding spaces before it is stored as log value 32.
            rspTransComm.putLogValue(32, new String(buff).trim());
        }

        // 检索参考号
        buff = iso8583.getField("37");
        if (buff != null) {
            rspTransComm.putLogValue(20, new String(buff));
        }

        // 授权码
        buff = iso8583.getField("38");
        if (buff != null) {
            rspTransComm.putLogValue(22, new String(buff));
        }

        // 附加响应数据
        buff = iso8583.getField("44");
        // Only the first 11 characters are kept, trimmed; a field shorter than 11 bytes is skipped.
        if (buff != null && buff.length >= 11) {
            rspTransComm.putLogValue(31, new String(buff).substring(0, 11).trim());
        }

        // 服务点输入信息
        buff = iso8583.getField("46");
        if (buff != null) {
            try {
                // Field 46 is decoded as GBK; if that charset were unsupported, the exception is
                // printed and data value 28 stays unset.
                rspTransComm.putDataValue(28, new String(buff, "GBK"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }


        // 持卡人证件信息
        buff = iso8583.getField("47");
        if (buff != null && buff.length > 0) {
            rspTransComm.putDataValue(29, Convert.bcd2Str(buff));
        }


        // 附加金额
        buff = iso8583.getField("54");
        // Field 54 needs at least 20 bytes. The last 12 characters become log value 8, and the
        // character at index 7 becomes log value 7. In a 20-character field those are characters 8
        // to 19 and character 7.
        if (buff != null && buff.length >= 20) {
            String temp = new String(buff);
            rspTransComm.putLogValue(8, temp.substring(temp.length() - 12, temp.length())); // 余额
            rspTransComm.putLogValue(7, temp.substring(7, 8)); // 余额符号
        }

        // IC卡数据域
        buff = iso8583.getField("55");
        if (buff != null && buff.length > 0) {
            rspTransComm.putDataValue(24, Convert.bcd2Str(buff));
        }

        // 自定义域
        buff = iso8583.getField("63");
        // The first three bytes go to log value 34 as text, and the rest is decoded as GBK into
        // log value 54; a 3-byte field gives an empty log value 54.
        if (buff != null && buff.length >= 3) {
            rspTransComm.putLogValue(34, new String(buff, 0, 3));
            byte[] reserved = new byte[buff.length - 3];
            System.arraycopy(buff, 3, reserved, 0, reserved.length);
            try {
                rspTransComm.putLogValue(54, new String(reserved, "GBK"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // 校验MAC
        if (rsp.length < 11 + 8) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);
        }
        // The reply MAC is computed over the bytes after the first 11 and before the last 8, as in
        // pack; a reply shorter than 19 bytes is refused just above. A 60-byte reply gives 41
        // bytes from offset 11.
        byte[] data = new byte[rsp.length - 11 - 8];
        System.arraycopy(rsp, 11, data, 0, data.length);
        buff = iso8583.getField("64");
        byte[] mac = listener.onCalcMac(data);
        // Field 64 and the computed MAC must each have at least 8 bytes and agree in their first
        // 8, otherwise PACKAGER_ERR_MAC is raised.
        if (buff == null || buff.length < 8 || mac == null || mac.length < 8
                || !CommonUtils.cmpByteArray(buff, 0, mac, 0, 8)) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);
        }

        return rspTransComm;
    }
}
