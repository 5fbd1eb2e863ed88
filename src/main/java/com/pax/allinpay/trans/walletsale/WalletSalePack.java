/*
 * Builds and parses the ISO 8583 messages of a wallet sale. pack turns a request TransComm into
 * bytes that end with a MAC in field 64, and unpack turns the reply into a new TransComm after
 * checking it against the request. pack stores its argument in transComm, and unpack compares the
 * reply's amount, trace number, terminal and merchant against that stored request, so pack must
 * run on the same instance before unpack. The listener does both the account encryption and the
 * MAC calculation, and each call builds its own Iso8583 from the shared template stream.
 */
package com.pax.allinpay.trans.walletsale;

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

class WalletSalePack extends IPackager<TransComm, byte[]> {

    /**
     * Request from the last pack call; unpack reads it, so it is null until pack has run.
     */
    private TransComm transComm;
    private Context context;

    private static final String MSG_ID_REQ = "0200";        /* 消费 */
    private static final String MSG_ID_RSP = "0210";

    static final String NET_MANAGE_CODE = "000";

    static final String SERVICE_CODE = "00";
    static final String PROC_CODE = "321000";    //  consumption
    static final String FUNC_CODE = "22";

    /**
     * Used to encrypt the account in field 2 and to calculate the MAC in both pack and unpack.
     */
    private TransCommListener listener;

    public WalletSalePack(Context context, TransCommListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Sets the fields in order, packs once with eight zero bytes in field 64 so the field has its
     * place and length, then overwrites the last eight bytes with the MAC of the packed bytes.
     * This relies on field 64 being the last field of the message. A PackagerException passes
     * through unchanged; any other exception becomes PACKAGER_ERR_PACK.
     */
    @Override
    public byte[] pack(TransComm trComm) throws PackagerException {
        transComm = trComm;

        try {
            String temp = "";
            String PIN = "";
            String enterMode = "";
            byte[] packData;
            int len = 0;

            // A fresh instance is cleared and loaded with the template on every call, so no field
            // from an earlier message carries over.
            Iso8583 iso8583 = new Iso8583(context);
            iso8583.resetAll();
            iso8583.resetValue();
            iso8583.loadTemplate(IPackager.getTempleteStream());

            /*** 报文头 ***/
            String pHeader = transComm.getDataValue(26)
                    + transComm.getDataValue(27);
            // Data values 26 and 27 are concatenated here; unpack splits the reply header back
            // apart at character 10.
            iso8583.setFieldValue("h", pHeader);

            /*** 消息类型 ***/
            iso8583.setFieldValue("m", this.MSG_ID_REQ);    /* 消费 */

            /*** 二维码条码获取模式 ***/
            enterMode = transComm.getLogValue(19);
            /**
             * 00           手工输入，不扫码，用于退货交易；
             * 01           被扫支付，微信授权码，阿里授权码；
             * 02           主扫支付，微信动态码，阿里动态码；
             * 05           京东授权码；
             * 07           全屏触摸输入载卡号；
             */
            if (!enterMode.equals("01") && !enterMode.equals("02") && !enterMode.equals("05") && !enterMode.equals("07")) {
                // Only modes 01, 02, 05 and 07 pass, so 00 and any other value stop packing. A
                // null log value 19 raises NullPointerException, which the outer catch reports as
                // PACKAGER_ERR_PACK.
                throw new PackagerException(PackagerException.PACKAGER_ERR_ENTER_MODE);
            }

            /*** 主账号（账号） ***/
            temp = transComm.getLogValue(13);
            if ((temp != null) && (temp.length() > 0)) {
                // The account is encrypted through the listener before it is sent; with no
                // account, field 2 is left out.
                iso8583.setFieldValue("2", Utils.encryptData(temp, false, listener));
            }

            /*** 交易处理码 ***/
            iso8583.setFieldValue("3", this.PROC_CODE);
            // The process code is also written back into the caller's TransComm as data value 3.
            transComm.putDataValue(3, this.PROC_CODE);

            /*** 交易金额 ***/
            temp = transComm.getLogValue(5);
            if ((temp != null) && (temp.length() > 0)) {
                // The amount is optional here. It is only checked to parse as a long and is sent
                // as given, so "000000000100" keeps its zeros; non-numeric text gives
                // PACKAGER_ERR_AMOUNT.
                try {
                    /* 仅校验金额是否为数字 */
                    Long.parseLong(temp);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new PackagerException(PackagerException.PACKAGER_ERR_AMOUNT);
                }
                iso8583.setFieldValue("4", temp);
            }

            /*** POS流水号 ***/
            iso8583.setFieldValue("11", transComm.getLogValue(9));

            /*** 卡有效期（条码使用年月） ***/
            temp = transComm.getLogValue(18);
            // Field 14 is sent only when it has exactly four characters; any other length is
            // dropped without an error.
            if ((temp != null) && (temp.length() == 4)) {
                iso8583.setFieldValue("14", temp);
            }

            /*** POS 输入方式 ***/
            PIN = transComm.getDataValue(7);
            // Field 22 is the two-character mode plus a PIN flag, e.g. mode 02 without a PIN gives
            // "022".
            if ((PIN != null) && (PIN.length() > 0)) {
                /* 1-有PIN，2-无PIN */
                enterMode += "1";
            } else {
                enterMode += "2";
            }
            iso8583.setFieldValue("22", enterMode);

            /*** 卡序列号(内部IC卡) ***/
            temp = transComm.getEmvValue(3);
            if ((temp != null) && (temp.length() > 0)) {
                iso8583.setFieldValue("23", temp);
            }

            /*** POS条件码 ***/
            iso8583.setFieldValue("25", "00");    /* 0-正常 */

            /*** POS PIN捕获码 ***/
            if ((PIN != null) && (PIN.length() > 0)) {
                // Fields 26, 52 and 53 are all sent only when data value 7 holds a PIN.
                iso8583.setFieldValue("26", "12");    /* PIN最大长度是12 */
            }

            /*** 终端号 ***/
            iso8583.setFieldValue("41", transComm.getDataValue(12));

            /*** 商户代码 ***/
            iso8583.setFieldValue("42", transComm.getDataValue(13));

            /*** 终端信息 ***/
            temp = transComm.getDataValue(28);
            if ((temp != null) && (temp.length() > 0)) {
                iso8583.setFieldValue("46", temp);
            }

            /*** IC卡数据(电子现金圈存用) ***/
            temp = transComm.getDataValue(29);
            if ((temp != null) && (temp.length() > 0)) {
                iso8583.setFieldValue("47", temp);
            }

            /*** 币种代码 ***/
            iso8583.setFieldValue("49", "156");    /* 156-CNY */

            /*** PIN ***/
            if ((PIN != null) && (PIN.length() > 0)) {
                // The PIN text is converted to BCD bytes before it is set.
                iso8583.setFieldValue("52", Convert.str2Bcd(PIN));
                iso8583.setFieldValue("53", "2600000000000000");
            }

            // F60 is the concatenation of several parts, e.g. with log value 11 "0001" and no data
            // value 35: "22" + "0001" + "000" + "60" + "0000" + "00" gives "22000100060000000".
            String f60 = this.FUNC_CODE;    /* F60第0位:消费为22 */

            /*** PBOC标准 ***/
            f60 += transComm.getLogValue(11);    /* 4位:实际收单机构代码 */

            /*** 网络管理信息码 ***/
            f60 += this.NET_MANAGE_CODE;

            /*** F60，第三域 ***/
            temp = "60";    /* F60第3域第0位:60 */
            temp += "0000";    /* F60第3域第1~2位:保留 */

            /*** 内容标识 ***/
            String f60_7 = transComm.getDataValue(35);
            if ((f60_7 != null) && (f60_7.length() > 0)) {
                temp += f60_7;
            } else {
                temp += "00";
            }
            f60 += temp;
            iso8583.setFieldValue("60", f60);
            // The finished F60 is also stored in the caller's TransComm as data value 31.
            transComm.putDataValue(31, f60);

            /*** F64 ***/
            iso8583.setFieldValue("64", new byte[8]);

            /* 报文组包，准备计算F64 */
            packData = iso8583.pack();
            len = packData.length;
            // The MAC input skips the first 11 bytes and the trailing 8 bytes of field 64, e.g. a
            // 100-byte message gives 81 bytes from offsets 11 to 91, and the MAC then fills
            // offsets 92 to 99.
            byte[] calMacBuf = new byte[len - 11 - 8];
            System.arraycopy(packData, 11, calMacBuf, 0, len - 11 - 8);    /* 去掉5字节TPDU和6字节报文头 */

            /*** 计算MAC ***/
            byte[] mac = listener.onCalcMac(calMacBuf);
            // A null MAC aborts with PACKAGER_ERR_CALCMAC; of a non-null MAC only the first eight
            // bytes are copied.
            if (mac == null) {
                throw new PackagerException(PackagerException.PACKAGER_ERR_CALCMAC);
            }

            /* 报文组包，更新F64 */
            System.arraycopy(mac, 0, packData, len - 8, 8);

            return packData;
        } catch (PackagerException e) {
            // Rethrown so that its specific error code is not replaced by the generic one below.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new PackagerException(PackagerException.PACKAGER_ERR_PACK);
        }
    }

    /**
     * Parses the reply into a new TransComm. If field 39 is not "00", it returns at once with only
     * the header and return code set, skipping the message type, echo and MAC checks. An approved
     * reply must carry MSG_ID_RSP, echo the request's amount, trace number, terminal and merchant,
     * and match the MAC, or a specific PackagerException is thrown.
     */
    @Override
    public TransComm unpack(byte[] rsp) throws PackagerException {
        Iso8583 iso8583 = new Iso8583(context);

        iso8583.resetAll();
        iso8583.resetValue();
        try {
            // Any template or parse failure is reported as PACKAGER_ERR_UNPACK.
            iso8583.loadTemplate(IPackager.getTempleteStream());
            iso8583.unpack(rsp);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PackagerException(PackagerException.PACKAGER_ERR_UNPACK);
        }

        TransComm rspTransComm = new TransComm();

        /*** 报文头 ***/
        byte[] header = iso8583.getField("h");
        // The first ten characters go back to data value 26 and the rest to 27, the reverse of the
        // concatenation in pack.
        rspTransComm.putDataValue(26, new String(header).substring(0, 10));
        rspTransComm.putDataValue(27, new String(header).substring(10));

        /*** 响应码 ***/
        byte[] buff = iso8583.getField("39");
        if (buff == null) {
            // A reply without field 39 counts as malformed, because there is no return code to
            // report.
            throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
        }
        rspTransComm.setRetCode(new String(buff));

        if (!(new String(buff)).equals("00")) {
            return rspTransComm;
        }

        /*** MsgId ***/
        buff = iso8583.getField("m");
        if ((buff == null) || (!(new String(buff)).equals(MSG_ID_RSP))) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);
        }

        /*** 交易金额 ***/
        buff = iso8583.getField("4");
        // Amounts are compared as numbers, so a reply of "000000000100" matches a request of
        // "100". This reads transComm, so an earlier pack on this instance is required.
        if (buff == null || Long.parseLong(new String(buff)) != Long.parseLong(transComm.getLogValue(5))) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_TRANS_AMT);
        }
        rspTransComm.putLogValue(5, new String(buff));

        /*** POS流水号 ***/
        buff = iso8583.getField("11");
        // The trace number must match the request's log value 9 as exact text, leading zeros
        // included.
        if ((buff == null) || (!(new String(buff)).equals(transComm.getLogValue(9)))) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_TRANCE_NO);
        }
        rspTransComm.putLogValue(9, new String(buff));

        /*** 终端号 ***/
        buff = iso8583.getField("41");
        if ((buff == null) || (!(new String(buff)).equals(transComm.getDataValue(12)))) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_POS_ID);
        }

        /*** 商户号 ***/
        buff = iso8583.getField("42");
        if ((buff == null) || (!(new String(buff)).equals(transComm.getDataValue(13)))) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_MERCH_NO);
        }

        /*** 交易时间 ***/
        buff = iso8583.getField("12");
        // From here on, optional fields are copied only when they are present; when a field is
        // absent, its key stays unset.
        if (buff != null) {
            rspTransComm.putLogValue(14, new String(buff));
        }

        /*** 交易日期 ***/
        buff = iso8583.getField("13");
        if (buff != null) {
            rspTransComm.putLogValue(15, new String(buff));
        }

        /*** 卡有效期（条码使用年月） ***/
        buff = iso8583.getField("14");
        if (buff != null) {
            rspTransComm.putLogValue(18, new String(buff));
        }

        /*** 清算日期 ***/
        buff = iso8583.getField("15");
        if (buff != null) {
            rspTransComm.putLogValue(17, new String(buff));
        }

        /*** 收单机构标识 ***/
        buff = iso8583.getField("32");
        if (buff != null) {
            rspTransComm.putLogValue(32, new String(buff).trim());
        }

        /*** 系统参考号 ***/
        buff = iso8583.getField("37");
        if (buff != null) {
            rspTransComm.putLogValue(20, new String(buff));
        }

        /*** 授权码 ***/
        buff = iso8583.getField("38");
        if (buff != null) {
            rspTransComm.putLogValue(22, new String(buff));
        }

        /*** 附加响应数据 ***/
        buff = iso8583.getField("44");
        // A field 44 shorter than 11 bytes is ignored; otherwise its first 11 characters, trimmed,
        // become log value 31.
        if ((buff != null) && (buff.length >= 11)) {
            rspTransComm.putLogValue(31, new String(buff).substring(0, 11).trim());
        }

        /*** IC卡参数传入 ***/
        buff = iso8583.getField("46");
        if ((buff != null) && (buff.length > 0)) {
            rspTransComm.putDataValue(28, new String(buff));
        }

        /*** IC卡数据现金圈存用 ***/
        buff = iso8583.getField("47");
        if ((buff != null) && (buff.length > 0)) {
            // Field 47 arrives as BCD bytes and is stored as their digit string.
            rspTransComm.putDataValue(29, Convert.bcd2Str(buff));
        }

        /*** 保留域 ***/
        buff = iso8583.getField("63");
        if (buff != null) {
            // The first three characters of field 63 go to log value 34, and the remaining bytes
            // are decoded as GBK text into log value 54.
            rspTransComm.putLogValue(34, new String(buff).substring(0, 3));

            byte[] reserved = new byte[buff.length - 3];
            System.arraycopy(buff, 3, reserved, 0, reserved.length);
            try {
                rspTransComm.putLogValue(54, new String(reserved, "GBK"));
            } catch (UnsupportedEncodingException e) {
                // A failed decode only prints the trace and leaves log value 54 unset; unpacking
                // continues.
                e.printStackTrace();
            }
        }

        /* 获取MAC值用于校验，去TPDU(5字节)、报文头(6字节)及MAC(8字节) */
        byte[] data = new byte[rsp.length - 11 - 8];
        System.arraycopy(rsp, 11, data, 0, data.length);

        /*** 校验MAC ***/
        buff = iso8583.getField("64");
        byte[] mac = listener.onCalcMac(data);
        // Only the first eight bytes of the received field 64 and of the calculated MAC are
        // compared.
        if (!CommonUtils.cmpByteArray(buff, 0, mac, 0, 8)) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);
        }

        return rspTransComm;
    }
}
