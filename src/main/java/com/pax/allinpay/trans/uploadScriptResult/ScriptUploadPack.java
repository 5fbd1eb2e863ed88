/*
 * Builds and parses the 0620/0630 ISO 8583 exchange that sends an earlier transaction's
 * references, EMV data and field 61 data. pack fills a freshly templated Iso8583 from the
 * TransComm's log, data and EMV values and packs it. It then writes the listener's MAC into the
 * last 8 bytes. pack saves the request in transComm, and unpack checks the response's trace
 * number, terminal and merchant against it, so pack must run first on the same instance. unpack
 * also splits the response header back into data values 26 and 27 and verifies the response MAC.
 */
package com.pax.allinpay.trans.uploadScriptResult;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.pack.PackagerException;
import com.pax.allinpay.trans.utils.Utils;
import com.pax.commonlib.utils.CommonUtils;
import com.pax.util.iso8583.Iso8583;

class ScriptUploadPack extends IPackager<TransComm, byte[]> {
    /**
     * Set by pack and read by unpack as the request whose echoed values the response must match.
     */
    private TransComm transComm;
    private Context   context;
    private static final String MSG_ID_REQ = "0620";
    private static final String MSG_ID_RSP = "0630";
    static final String NET_MANAGE_CODE = "951";
    static final String FUNC_CODE = "00";
    private TransCommListener listener;

    public ScriptUploadPack(Context context,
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

            iso8583.resetAll();
            iso8583.resetValue();
            iso8583.loadTemplate(IPackager.getTempleteStream());

            String pHeader = new StringBuilder()
                    .append(transComm.getDataValue(26))
                    .append(transComm.getDataValue(27))
                    .toString();
            iso8583.setFieldValue("h", pHeader);
            iso8583.setFieldValue("m", MSG_ID_REQ);


            // Only entry modes 01, 02, 05 and 07 pass. A null mode throws here and the outer catch
            // reports it as PACKAGER_ERR_PACK.
            enterMode = transComm.getLogValue(19);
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
            if (temp != null && temp.length() > 0 && !enterMode.equals("02")) {
                iso8583.setFieldValue("2", Utils.encryptData(temp, false, listener));
            }
            //3----Processing Code-------------
            temp = transComm.getDataValue(3);
            if (temp == null || temp.length() < 1) {
                throw new PackagerException(PackagerException.PACKAGER_ERR_PACK);
            }
            iso8583.setFieldValue("3", temp);
            //4----Transaction Amount----------
            temp = transComm.getLogValue(5);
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
            // The two-digit entry mode gains 1 when a PIN block is present and 2 otherwise, so
            // mode 07 without a PIN gives 072.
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

            //32----
            temp = transComm.getLogValue(32);
            // Fields 32 and 37 are set from log values 32 and 21 without an emptiness check,
            // unlike field 38, which is set only when non-empty.
            iso8583.setFieldValue("32",temp);

            //37----retrieval reference number---
            temp = transComm.getLogValue(21);
            iso8583.setFieldValue("37",temp);
            //38----Authorization Code---------
            temp = transComm.getLogValue(23);
            if (temp != null && temp.length() > 0) {
                iso8583.setFieldValue("38", temp);
            }
            //41---Acquiring Terminal ID-------
            iso8583.setFieldValue("41", transComm.getDataValue(12));
            //42---Merchant Code---------------
            iso8583.setFieldValue("42", transComm.getDataValue(13));
            //49---Currency Code---------------
            iso8583.setFieldValue("49", "156");//156表示人民币

            //55---ic card data----------------
            temp = transComm.getEmvValue(4);
            // The EMV data goes in as the string itself, with no BCD conversion.
            iso8583.setFieldValue("55", temp);

            //60---Network Support--------------
            String f60 = FUNC_CODE;
            // Field 60 is FUNC_CODE, log value 11, NET_MANAGE_CODE, 6, 0000, then data value 35 or
            // 00. With log value 11 of 000123 and no data value 35 this gives 000001239516000000.
            f60 += transComm.getLogValue(11);
            f60 += NET_MANAGE_CODE;
            f60 += "6";
            f60 += "0000";
            String f60_7 = transComm.getDataValue(35);
            if (f60_7 != null && f60_7.length() > 0) {
                f60 += f60_7;
            } else {
                f60 += "00";
            }

            iso8583.setFieldValue("60", f60);

            //61----Original Info---------------
            String f61 = "000000000000";
            temp = transComm.getLogValue(16);
            if (temp != null && temp.length() > 0) {
                f61 += temp;
            } else {
                f61 += "0000";
            }
            iso8583.setFieldValue("61", f61);

            //64 Message Authentication Code------
            iso8583.setFieldValue("64", new byte[8]);

            packData = iso8583.pack();

            len = packData.length;
            // The MAC input is everything after the first 11 bytes, the zeroed field 64 left out.
            // The first 8 bytes of the result overwrite that placeholder.
            byte[] calMacBuf = new byte[len - 11 - 8];
            System.arraycopy(packData, 11, calMacBuf, 0, len - 11 - 8);

            // A null MAC aborts with PACKAGER_ERR_CALCMAC. One shorter than 8 bytes makes the copy
            // throw, which ends as PACKAGER_ERR_PACK.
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

        //Header
        byte[] header = iso8583.getField("h");
        if (header == null || new String(header).length() < 10) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_UNPACK);
        }
        rspTransComm.putDataValue(26, new String(header).substring(0, 10));
        rspTransComm.putDataValue(27, new String(header).substring(10));


        // Field 39 is required. A code other than 00 returns with only the header and return code
        // set, before the type, echo and MAC checks.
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

        // No amount is compared here. Only the trace number, terminal and merchant must equal the
        // request kept by pack.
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

        // At least the 11 leading bytes plus the 8 MAC bytes are required. The MAC is recomputed
        // over that same span and its first 8 bytes must equal field 64.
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
