/*
 * Builds and parses the ISO 8583 request/response pair for this transaction type, using an Iso8583
 * engine loaded from the packager's template. pack fills the header, the message type and the
 * fields from the caller's TransComm, then packs with field 64 zeroed and overwrites its last 8
 * bytes with the MAC from the listener. unpack decodes a reply into a new TransComm, checks the
 * echoed fields against the request that pack kept, copies the optional fields and verifies the
 * MAC. pack must run on the same instance before unpack, because the echo checks read the request
 * object that pack stored.
 */
package com.pax.allinpay.trans.authcm;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.pack.PackagerException;
import com.pax.allinpay.trans.utils.Utils;
import com.pax.commonlib.convert.Convert;
import com.pax.commonlib.utils.CommonUtils;
import com.pax.util.iso8583.Iso8583;

import java.io.UnsupportedEncodingException;

/**
 * 交易打包
 *
 */
class AuthCMPack extends IPackager<TransComm, byte[]> {
    /**
     * 构造函数
     */
    public AuthCMPack(Context context, TransCommListener Listener) {
        this.context = context;
        this.listener = Listener;
    }

    /**
     * Passed to every new Iso8583 engine; pack and unpack each build a fresh engine, so no field
     * values carry over between calls.
     */
    private Context context;

    private static final String MSG_ID_REQ = "0200";    ///< 交易请求报文消息类型
    private static final String MSG_ID_RSP = "0210";    ///< 交易响应报文消息类型

    static final String PROC_CODE = "000000";    ///< 处理码
    static final String SERVICE_CODE = "06";

    static final String FUNC_CODE = "20";
    static final String NET_MANAGE_CODE = "000";

    /**
     * The request most recently passed to pack; unpack compares the reply's amount, trace number,
     * terminal and merchant codes against it.
     */
    private TransComm transComm;
    /**
     * Supplies the field encryption used by Utils.encryptData and the MAC calculation for both
     * outgoing and incoming messages.
     */
    private TransCommListener listener;

    /**
     * 打包
     */
    @Override
    public byte[] pack(TransComm trComm) throws PackagerException {
        transComm = trComm;

        try {
            // init
            String temp = "";
            String enterMode = "";
            String PIN = "";
            int len = 0;
            // Both resets run before the template loads so the engine starts with no field
            // definitions or values.
            Iso8583 iso8583 = new Iso8583(context);
            iso8583.resetAll();
            iso8583.resetValue();
            iso8583.loadTemplate(getTempleteStream());

            // 填写域值-------------------------------------------------------------------------
            // TPDU
            String pHeader = String.valueOf(transComm.getDataValue(26));
            // The header is data values 26 and 27 joined; unpack splits it back after the first 10
            // characters.
            pHeader = pHeader + transComm.getDataValue(27);

            iso8583.setFieldValue("h", pHeader);

            // 报文类型
            iso8583.setFieldValue("m", MSG_ID_REQ);

            // 域02  主账号  M
            // 输入方式只允许 01、02、05、07，输入方式为 02 时不上送主账号
            enterMode = transComm.getLogValue(19);
            // Only these four entry modes are accepted; any other value aborts packing with
            // PACKAGER_ERR_ENTER_MODE before any other field is set.
            if (enterMode.equals("01") || enterMode.equals("02") || enterMode.equals("05") || enterMode.equals("07")) {
                temp = transComm.getLogValue(13);
                // Mode 02 passes the mode check but still omits field 2, and an empty account
                // number also omits it.
                if (null != temp && 0 < temp.length() && !enterMode.equals("02")) {
                    iso8583.setFieldValue("2", Utils.encryptData(temp, false, listener));
                }
            } else {
                throw new PackagerException(PackagerException.PACKAGER_ERR_ENTER_MODE);
            }

            // 域03  处理码  M
            iso8583.setFieldValue("3", PROC_CODE);
            // The processing code is also written back into the caller's TransComm as data value
            // 3.
            transComm.putDataValue(3, PROC_CODE);

            // 域04  交易金额  M
            // 【必须】
            // 为空则检查
            temp = transComm.getLogValue(5);
            // The parse only validates the amount; the original string, not the parsed number,
            // goes into field 4. A null or non-numeric amount gives PACKAGER_ERR_AMOUNT.
            try {
                Long.parseLong(temp);
            } catch (Exception e) {
                e.printStackTrace();
                throw new PackagerException(PackagerException.PACKAGER_ERR_AMOUNT);
            }
            iso8583.setFieldValue("4", temp);

            // 域06  发卡方交易金额  C
            temp = transComm.getLogValue(58);
            if (null != temp && temp.length() > 0) {
                iso8583.setFieldValue("6", temp);
            }

            // 域10  交易费率  C
            temp = transComm.getLogValue(59);
            if (null != temp && temp.length() > 0) {
                iso8583.setFieldValue("10", temp);
            }

            // 域11  流水号  M
            iso8583.setFieldValue("11", transComm.getLogValue(9));

            // 域14  卡有效期  C
            // 仅在长度为4位时上送
            temp = transComm.getLogValue(18);
            // An expiry date of any length other than exactly 4 characters is silently left out.
            if (null != temp && 4 == temp.length()) {
                {
                    iso8583.setFieldValue("14", temp);
                }
            }

            // 域22 服务点输入方式码  M
            PIN = transComm.getDataValue(7);
            // Field 22 is the two-character entry mode plus one digit for PIN presence; for
            // example "05" with a PIN gives "051" and without one gives "052".
            if (null != PIN && PIN.length() > 0) {
                enterMode += "1";
            } else {
                enterMode += "2";
            }
            iso8583.setFieldValue("22", enterMode);

            // 域23 银行卡序列号  C byte[]
            temp = transComm.getEmvValue(3);
            if (null != temp && temp.length() > 0) {
                iso8583.setFieldValue("23", temp);
            }

            // 域25 服务点条件码  M byte[]
            iso8583.setFieldValue("25", SERVICE_CODE);

            // 域26 服务点PIN获取码  C byte[]
            // 交易中输入了密码时上送
            if (null != PIN && PIN.length() > 0) {
                // Fields 26, 52 and 53 all share the same condition, so either all three are sent
                // or none are.
                iso8583.setFieldValue("26", "12");
            }

            // 域35  磁道2  C
            temp = transComm.getLogValue(36);
            if (null != temp && temp.length() > 0) {
                iso8583.setFieldValue("35", Utils.encryptData(temp, false, listener));
            }

            // 域36  磁道3  C
            temp = transComm.getLogValue(37);
            if (null != temp && temp.length() > 0) {
                iso8583.setFieldValue("36", Utils.encryptData(temp, true, listener));
            }

            // 域38  授权码  C
            temp = transComm.getLogValue(23);
            if (null != temp && temp.length() > 0) {
                iso8583.setFieldValue("38", temp);
            }

            // 域41  终端代码  M
            iso8583.setFieldValue("41", transComm.getDataValue(12));

            // 域42  商户代码  M
            iso8583.setFieldValue("42", transComm.getDataValue(13));

            // 域49  交易货币代码  M
            iso8583.setFieldValue("49", "156");

            // 域51  金额货币代码  C
            temp = transComm.getLogValue(60);
            if (null != temp && temp.length() > 0) {
                iso8583.setFieldValue("51", temp);
            }

            // 域52 PIN块信息  C byte[]
            // 交易中输入了密码时上送
            if (null != PIN && PIN.length() > 0) {
                // The PIN string is converted with Convert.str2Bcd before it is set.
                iso8583.setFieldValue("52", Convert.str2Bcd(PIN));
            }

            // 域53 安全控制信息  C byte[]
            // 送PIN时上送
            if (null != PIN && PIN.length() > 0) {
                iso8583.setFieldValue("53", "2600000000000000");
            }

            // 域59  C
            temp = transComm.getDataValue(39);
            if (null != temp && temp.length() > 0) {
                iso8583.setFieldValue("59", Convert.str2Bcd(temp));
            }

            // 域60 自定义域  M byte[]
            String f60 = FUNC_CODE;

            // Field 60 is FUNC_CODE, then log value 11, then the fixed parts "000", "60" and
            // "0000", then data value 35 or "00".
            f60 += transComm.getLogValue(11);

            f60 = f60 + "000";

            f60 += "60";

            f60 = f60 + "0000";

            // 未设置时补 00
            temp = transComm.getDataValue(35);
            if (null != temp && temp.length() > 0) {
                f60 = f60 + temp;
            } else {
                f60 = f60 + "00";
            }

            iso8583.setFieldValue("60", f60);
            // The finished field 60 is also stored in the caller's TransComm as data value 31.
            transComm.putDataValue(31, f60);

            // 域61 原交易信息  M byte[]

            String f61 = ""; // 原交易信息

            // 01 ~ 12
            f61 += "000000000000";

            // 13 ~ 16 日期
            temp = transComm.getLogValue(16);
            // Field 61 is twelve zeros followed by log value 16, or by "0000" when that value is
            // empty, so it always has 16 characters if the date has 4.
            if (null != temp && temp.length() > 0) {
                f61 += temp;
            } else {
                f61 += "0000";
            }

            iso8583.setFieldValue("61", f61);

            // 域64 报文鉴别码
            iso8583.setFieldValue("64", new byte[8]);

            // 打包
            byte[] packData = iso8583.pack();

            // 计算MAC（跳过11字节报文头）
            len = packData.length;
            // The MAC covers everything after the 11-byte header up to, but not including, the
            // last 8 bytes. This relies on field 64 being the last 8 bytes of the packed buffer.
            // For a 100-byte message, the 81 bytes at offsets 11 to 91 are MACed.
            byte[] calMacBuf = new byte[len - 11 - 8];
            System.arraycopy(packData, 11, calMacBuf, 0, len - 11 - 8);
            byte[] mac = listener.onCalcMac(calMacBuf);
            if (null == mac)
                throw new PackagerException(PackagerException.PACKAGER_ERR_CALCMAC);
            // The zero placeholder set in field 64 is overwritten in place, so the packed message
            // is not rebuilt.
            System.arraycopy(mac, 0, packData, len - 8, 8);

            return packData;
        } catch (PackagerException e) {
            // Exceptions with a specific error code are rethrown unchanged. Any other exception,
            // such as one from the engine or from the encryption, becomes PACKAGER_ERR_PACK.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new PackagerException(PackagerException.PACKAGER_ERR_PACK);
        }

    }

    /**
     * 解包
     */
    @Override
    public TransComm unpack(byte[] rsp) throws PackagerException {

        // init
        Iso8583 iso8583 = new Iso8583(context);
        iso8583.resetAll();
        iso8583.resetValue();

        // 解包
        try {
            iso8583.loadTemplate(getTempleteStream());
            iso8583.unpack(rsp);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PackagerException(PackagerException.PACKAGER_ERR_UNPACK);
        }

        TransComm rspTransComm = new TransComm();

        byte[] header = iso8583.getField("h");
        // Assumes the header holds at least 10 characters; the remainder after them becomes data
        // value 27.
        rspTransComm.putDataValue(26, (new String(header)).substring(0, 10));
        rspTransComm.putDataValue(27, (new String(header)).substring(10));

        // 域39  响应码  M
        byte[] buff = iso8583.getField("39");
        if (null == buff) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
        }
        rspTransComm.setRetCode(new String(buff));
        // A non-"00" response code returns right away with only the header and the code filled in.
        // The message type, the echo checks and the MAC are then not verified.
        if (!new String(buff).equals("00"))
            return rspTransComm;

        // 报文类型
        buff = iso8583.getField("m");
        if (null == buff || !((new String(buff).equals(MSG_ID_RSP)))) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);
        }

        // 域04  交易金额  M
        buff = iso8583.getField("4");
        // The amounts are compared as numbers, so a zero-padded reply amount such as
        // "000000000100" matches a request amount of "100".
        if (null == buff || !((Long.parseLong(new String(buff)) == Long.parseLong(transComm.getLogValue(5))))) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_TRANS_AMT);
        }
        rspTransComm.putLogValue(5, new String(buff));

        // 域11  流水号  M
        buff = iso8583.getField("11");
        // The trace number, terminal code and merchant code must match the request exactly as
        // strings. Each mismatch has its own error code.
        if (null == buff || !(new String(buff).equals(transComm.getLogValue(9)))) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_TRANCE_NO);
        }
        rspTransComm.putLogValue(9, new String(buff));

        // 域41  终端代码  M
        buff = iso8583.getField("41");
        if (null == buff || !(new String(buff).equals(transComm.getDataValue(12)))) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_POS_ID);
        }

        // 域42  商户代码  M
        buff = iso8583.getField("42");
        if (null == buff || !(new String(buff).equals(transComm.getDataValue(13)))) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_MERCH_NO);
        }

        // 域06 发卡方交易金额
        buff = iso8583.getField("6");
        if (null != buff) {
            rspTransComm.putLogValue(58, new String(buff));
        }

        // 域10 交易手续费率
        buff = iso8583.getField("10");
        if (null != buff) {
            rspTransComm.putLogValue(59, new String(buff));
        }

        // 域12 本地交易时间
        buff = iso8583.getField("12");
        if (null != buff) {
            rspTransComm.putLogValue(14, new String(buff));
        }

        // 域13 本地交易日期
        buff = iso8583.getField("13");
        if (null != buff) {
            rspTransComm.putLogValue(15, new String(buff));
        }

        // 域14 卡有效期
        buff = iso8583.getField("14");
        if (null != buff) {
            rspTransComm.putLogValue(18, new String(buff));
        }

        // 域15 商户结算日期
        buff = iso8583.getField("15");
        if (null != buff) {
            rspTransComm.putLogValue(17, new String(buff));
        }

        // 域32 发卡方标识码
        buff = iso8583.getField("32");
        if (null != buff) {
            rspTransComm.putLogValue(32, new String(buff).trim());
        }

        // 域37 参考号
        buff = iso8583.getField("37");
        if (null != buff) {
            rspTransComm.putLogValue(20, new String(buff));
        }

        // 域38 授权码
        buff = iso8583.getField("38");
        if (null != buff) {
            rspTransComm.putLogValue(22, new String(buff));
        }

        // 域44 附加响应数据
        buff = iso8583.getField("44");
        if (null != buff && buff.length >= 11) {
            // Only the first 11 characters of field 44, trimmed, are kept; a field shorter than 11
            // bytes is ignored.
            rspTransComm.putLogValue(31, new String(buff).substring(0, 11).trim());
        }

        // 域51 金额货币代码
        buff = iso8583.getField("51");
        if (null != buff && buff.length > 0) {
            rspTransComm.putLogValue(60, new String(buff));
        }

        // 域57
        buff = iso8583.getField("57");
        if (null != buff && buff.length > 0) {
            rspTransComm.putLogValue(61, Convert.bcd2Str(buff));
        }

        // 域63 自定义域
        buff = iso8583.getField("63");
        if (null != buff) {
            // Field 63 is split into a 3-character prefix stored as log value 34, and the
            // remaining bytes, decoded as GBK, stored as log value 54. If GBK is unsupported,
            // value 54 stays unset and unpacking continues.
            rspTransComm.putLogValue(34, new String(buff).substring(0, 3));
            byte[] reserved = new byte[buff.length - 3];
            System.arraycopy(buff, 3, reserved, 0, reserved.length);
            try {
                rspTransComm.putLogValue(54, new String(reserved, "GBK"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // 验证MAC（跳过11字节报文头和末尾8字节MAC）
        byte[] data = new byte[rsp.length - 11 - 8];
        // The MAC is computed over the same range as in pack: from offset 11 up to the last 8
        // bytes of the raw reply. This happens only after every field check has passed.
        System.arraycopy(rsp, 11, data, 0, data.length);
        buff = iso8583.getField("64");
        byte[] mac = listener.onCalcMac(data);
        // Only the first 8 bytes of field 64 are compared with the listener's result.
        if (!CommonUtils.cmpByteArray(buff, 0, mac, 0, 8)) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);
        }

        return rspTransComm;
    }

}
