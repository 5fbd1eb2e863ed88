/*
 * Builds and parses the 0220/0230 ISO 8583 exchange that uploads a stored transaction record. pack
 * reads header, log, data and EMV values from a TransComm and sets them on a fresh Iso8583 loaded
 * with the shared template. It then packs the message and writes a MAC from the listener into the
 * last 8 bytes. pack keeps the request in transComm, and unpack checks the response's amount,
 * trace number, terminal and merchant against it, so pack must run first on the same instance.
 * unpack copies the optional response fields into a new TransComm and verifies the response MAC
 * over the same byte span.
 */
package com.pax.allinpay.trans.uploadOfflineTrans;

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

class OfflineTransUploadPack extends IPackager<TransComm, byte[]> {
    /**
     * Set by pack and read by unpack as the request that response fields are compared with.
     */
    private TransComm transComm;
    private Context   context;
    private static final String MSG_ID_REQ = "0220";
    private static final String MSG_ID_RSP = "0230";
    static final String NET_MANAGE_CODE = "000";
    static final String SERVICE_CODE = "00";//”00”- 普通
    static final String PROC_CODE = "100000";
    static final String FUNC_CODE = "36";
    private TransCommListener listener;

    public OfflineTransUploadPack(Context context,
                                  TransCommListener listener) {
        this.context = context;
        this.listener = listener;

    }

    @Override
    public byte[] pack(TransComm trComm) throws PackagerException {

        transComm = trComm;
        byte[] packData = null;
        try {
            String temp = "";
            String enterMode = "";
            String PIN = "";

            int len = 0;

            Iso8583 iso8583 = new Iso8583(context);

            // A new Iso8583 is built, reset and loaded with the template on every call, so no
            // field set by an earlier pack carries over.
            iso8583.resetAll();
            iso8583.resetValue();
            iso8583.loadTemplate(IPackager.getTempleteStream());

            // The header is data value 26 directly followed by data value 27.
            String pHeader = new StringBuilder()
                    .append(transComm.getDataValue(26))
                    .append(transComm.getDataValue(27))
                    .toString();
            iso8583.setFieldValue("h", pHeader);
            iso8583.setFieldValue("m", MSG_ID_REQ);


            enterMode = transComm.getLogValue(19);
            // Only entry modes 01, 02, 05 and 07 are accepted, and any other mode stops packing. A
            // null mode fails here and the outer catch turns it into PACKAGER_ERR_PACK.
            if (enterMode.equals("01")
                    || enterMode.equals("02")
                    || enterMode.equals("05")
                    || enterMode.equals("07"))
            {
                //nothing
            }
            else
            {
                throw new PackagerException(PackagerException.PACKAGER_ERR_ENTER_MODE);
            }

            //2----PAN-----------------------
            temp = transComm.getLogValue(13);
            // The PAN goes out only when it is present and the entry mode is not 02, and then only
            // after Utils.encryptData with the listener.
            if (temp != null && temp.length() > 0 && !enterMode.equals("02")) {
                iso8583.setFieldValue("2", Utils.encryptData(temp, false, listener));
            }
            //3----Processing Code-------------
            iso8583.setFieldValue("3", PROC_CODE);
            //4----Transaction Amount----------
            temp = transComm.getLogValue(5);
            // The amount must parse as a long, e.g. 000000001000. A null or non-numeric value
            // becomes PACKAGER_ERR_AMOUNT rather than the generic pack error.
            try {
                Long.parseLong(temp);
            } catch (Exception e) {
                e.printStackTrace();
                throw new PackagerException(PackagerException.PACKAGER_ERR_AMOUNT);
            }
            iso8583.setFieldValue("4", temp);
            //11---Systems Trace Audit Number----
            iso8583.setFieldValue("11", transComm.getLogValue(9));
            //22---POS Data Code---------------
            PIN = transComm.getDataValue(7);
            // Field 22 is the two-digit entry mode plus 1 when a PIN block is present, else plus
            // 2, so mode 05 with a PIN gives 051. The suffixed value is reused by the field 60
            // test below.
            if (PIN != null && PIN.length() > 0) {
                enterMode = enterMode + "1";
            } else {
                enterMode = enterMode + "2";
            }
            iso8583.setFieldValue("22", enterMode);

            //23----IC card--------------------
            temp = transComm.getEmvValue(3);
            if (temp != null && temp.length() > 0) {
                iso8583.setFieldValue("23", temp);
            }

            //25----POS Condition Code---------
            iso8583.setFieldValue("25", "00");

            //26----POS PIN Capture Code-------
            if (PIN != null && PIN.length() > 0) {
                iso8583.setFieldValue("26", "12");
            }
            //41---Acquiring Terminal ID-------
            iso8583.setFieldValue("41", transComm.getDataValue(12));
            //42---Merchant Code---------------
            iso8583.setFieldValue("42", transComm.getDataValue(13));
            //49---Currency Code---------------
            iso8583.setFieldValue("49", "156");//156表示人民币

            //52---数据加密--------------------
            if (PIN != null && PIN.length() > 0) {
                iso8583.setFieldValue("52", Convert.str2Bcd(PIN));
                iso8583.setFieldValue("53", "2600000000000000");
            }
            //55---ic card data----------------
            iso8583.setFieldValue("55", Convert.str2Bcd(transComm.getEmvValue(4)));

            //60---Network Support--------------
            String f60 = FUNC_CODE;
            // Field 60 is FUNC_CODE, log value 11, NET_MANAGE_CODE, 6, then one flag digit. With
            // log value 11 of 000123 and flag 0 this gives 3600012300060.
            f60 += transComm.getLogValue(11);
            f60 += NET_MANAGE_CODE;
            f60 += "6";
            //收卡方式 2.纸质凭单 0.电子签名
            if (enterMode.startsWith("05") &&
                    !"1".equals(transComm.getEmvValue(2))) {
                f60 += "2";
            } else {
                f60 += "0";
            }

            iso8583.setFieldValue("60", f60);

            //63---Network Transaction Info------
            iso8583.setFieldValue("63", transComm.getLogValue(34));

            //64 Message Authentication Code------
            iso8583.setFieldValue("64", new byte[8]);

            packData = iso8583.pack();

            len = packData.length;
            // The MAC input is every byte after the first 11, up to but not including the zeroed
            // field 64.
            byte[] calMacBuf = new byte[len - 11 - 8];
            System.arraycopy(packData, 11, calMacBuf, 0, len - 11 - 8);

            // A null MAC aborts with PACKAGER_ERR_CALCMAC. A MAC shorter than 8 bytes makes the
            // copy throw, which the outer catch turns into PACKAGER_ERR_PACK.
            byte[] mac = listener.onCalcMac(calMacBuf);
            if (mac == null) {
                throw new PackagerException(PackagerException.PACKAGER_ERR_CALCMAC);
            } else {
                System.arraycopy(mac, 0, packData, len - 8, 8);
            }

            return packData;
        } catch (PackagerException e) {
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
            iso8583.loadTemplate(IPackager.getTempleteStream());
            iso8583.unpack(rsp);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PackagerException(PackagerException.PACKAGER_ERR_UNPACK);
        }

        TransComm rspTransComm = new TransComm();

        // Return code field 39 is required. Anything other than 00 returns a TransComm holding
        // only that code, before the message type, echo and MAC checks run.
        byte[] buff = iso8583.getField("39");
        if (buff == null) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
        }
        rspTransComm.setRetCode(new String(buff));


        if (!new String(buff).equals("00")) {
            return rspTransComm;
        }


        buff = iso8583.getField("m");
        if (buff == null || !new String(buff).equals(MSG_ID_RSP)) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);
        }

        // Amount, trace number, terminal and merchant must match the request kept by pack. The
        // amount is compared numerically, so 000000001000 and 1000 match, while the others must be
        // exact strings.
        buff = iso8583.getField("4");
        if (buff == null || Long.parseLong(new String(buff)) !=
                Long.parseLong(transComm.getLogValue(5))) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_TRANS_AMT);
        } else {
            rspTransComm.putLogValue(5, new String(buff));
        }

        buff = iso8583.getField("11");
        if (buff == null || !new String(buff).equals(transComm.getLogValue(9))) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_TRANCE_NO);
        } else {
            rspTransComm.putLogValue(9, new String(buff));
        }

        buff = iso8583.getField("41");
        if (buff == null || !new String(buff).equals(transComm.getDataValue(12))) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_POS_ID);
        }

        buff = iso8583.getField("42");
        if (buff == null || !new String(buff).equals(transComm.getDataValue(13))) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_MERCH_NO);
        }

        // The optional fields are copied only when present, into these log keys: 12 to 14, 13 to
        // 15, 14 to 18, 15 to 17, 32 (trimmed) to 32, 37 to 20 and 38 to 22.
        buff = iso8583.getField("12");
        if (buff != null) {
            rspTransComm.putLogValue(14, new String(buff));
        }

        buff = iso8583.getField("13");
        if (buff != null) {
            rspTransComm.putLogValue(15, new String(buff));
        }

        buff = iso8583.getField("14");
        if (buff != null) {
            rspTransComm.putLogValue(18, new String(buff));
        }


        buff = iso8583.getField("15");
        if (buff != null) {
            rspTransComm.putLogValue(17, new String(buff));
        }
        buff = iso8583.getField("32");
        if (buff != null) {
            rspTransComm.putLogValue(32, new String(buff).trim());
        }
        buff = iso8583.getField("37");
        if (buff != null) {
            rspTransComm.putLogValue(20, new String(buff));
        }
        buff = iso8583.getField("38");
        if (buff != null) {
            rspTransComm.putLogValue(22, new String(buff));
        }
        buff = iso8583.getField("44");
        // The field is taken only when it holds at least 11 bytes, and only its first 11
        // characters are kept, trimmed.
        if (buff != null && buff.length >= 11) {
            rspTransComm.putLogValue(31, new String(buff).substring(0, 11).trim());
        }

        // A field 63 of 3 or more bytes is split, with the first three bytes going to log 34 and
        // the rest, decoded as GBK, going to log 54. A 10-byte field gives 3 plus 7 bytes. If GBK
        // is unavailable, log 54 stays unset.
        buff = iso8583.getField("63");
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

        // The response must hold at least the 11 leading bytes plus the 8 MAC bytes. The MAC is
        // recomputed over the same span pack uses and compared with the first 8 bytes of field 64.
        if (rsp.length < 11 + 8) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_UNPACK);
        }
        byte[] data = new byte[rsp.length - 11 - 8];
        System.arraycopy(rsp, 11, data, 0, data.length);
        buff = iso8583.getField("64");

        //验证本应用MAC
        byte[] mac = listener.onCalcMac(data);
        if (buff == null || buff.length < 8 || mac == null || mac.length < 8
                || !CommonUtils.cmpByteArray(buff, 0, mac, 0, 8)) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);
        }
        return rspTransComm;
    }
}
