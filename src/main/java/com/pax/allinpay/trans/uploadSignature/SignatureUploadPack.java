/*
 * Builds the request message that uploads a signature for a finished transaction, and checks the
 * reply, using the Iso8583 packer with the shared template. pack copies fields from the stored
 * transaction, fills the MAC field with eight zero bytes, packs the message, asks the listener for
 * a MAC over the bytes after the first 11 and before the last 8, and writes it into the last 8
 * bytes. pack keeps the request in transComm, and unpack compares the reply's trace, terminal and
 * merchant fields with it, so unpack is only valid after pack on the same instance. unpack returns
 * a new TransComm with the response code and copied reply fields, or throws a PackagerException
 * naming the check that failed.
 */
package com.pax.allinpay.trans.uploadSignature;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.pack.PackagerException;
import com.pax.commonlib.convert.Convert;
import com.pax.commonlib.utils.CommonUtils;
import com.pax.util.iso8583.Iso8583;

import java.io.UnsupportedEncodingException;

class SignatureUploadPack extends IPackager<TransComm, byte[]> {
    /**
     * Message type of the request; unpack requires MSG_ID_RSP on a successful reply.
     */
    private static final String MSG_ID_REQ = "0820";
    private static final String MSG_ID_RSP = "0830";

    /**
     * Field 60 is built as FUNC_CODE, then log value 11, then NET_MANAGE_CODE.
     */
    static final String NET_MANAGE_CODE = "000";
    static final String FUNC_CODE = "07";

    /**
     * Set by pack and read by unpack to match the reply against the request.
     */
    private TransComm transComm;
    private Context context;

    private TransCommListener listener;

    public SignatureUploadPack(Context context, TransCommListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public byte[] pack(TransComm trComm) throws PackagerException {
        transComm = trComm;

        try {
            int len = 0;
            String temp = "";

            Iso8583 iso8583 = new Iso8583(context);
            // A new packer per call, reset and loaded with the template before any field is set,
            // so no state carries over from other messages.
            iso8583.resetAll();
            iso8583.resetValue();
            iso8583.loadTemplate(IPackager.getTempleteStream());

            // The header is data values 26 and 27 joined.
            String pHeader = transComm.getDataValue(26) + transComm.getDataValue(27);
            iso8583.setFieldValue("h", pHeader);
            iso8583.setFieldValue("m", MSG_ID_REQ);

            temp = transComm.getLogValue(13);
            if (temp != null && temp.length() > 0) {
                // Field 2 is set only when log value 13 is present, with its format first changed
                // to a variable length of up to 19.
                iso8583.setFieldFormat("2", "Z..19", "");
                iso8583.setFieldValue("2", temp);
            }

            temp = transComm.getLogValue(5);
            // The amount must parse as a long or packing stops with PACKAGER_ERR_AMOUNT; the
            // unchanged string is what goes into field 4.
            try {
                Long.parseLong(temp);
            } catch (Exception e) {
                e.printStackTrace();
                throw new PackagerException(PackagerException.PACKAGER_ERR_AMOUNT);
            }

            iso8583.setFieldValue("4", temp);

            iso8583.setFieldValue("11", transComm.getLogValue(9));

            temp = transComm.getLogValue(17);
            if (temp != null && temp.length() > 0) {
                iso8583.setFieldValue("15", temp);
            }

            temp = transComm.getLogValue(20);
            if (temp != null && temp.length() > 0) {
                iso8583.setFieldValue("37", temp);
            }

            iso8583.setFieldValue("41", transComm.getDataValue(12));
            iso8583.setFieldValue("42", transComm.getDataValue(13));

            // Data value 25 is a hex string, packed to bytes for field 55.
            iso8583.setFieldValue("55", Convert.str2Bcd(transComm.getDataValue(25)));

            String f60 = FUNC_CODE;
            f60 += transComm.getLogValue(11);
            f60 += NET_MANAGE_CODE;
            iso8583.setFieldValue("60", f60);

            temp = transComm.getLogValue(51);
            // Log value 51 is packed as BCD into field 62 with no empty check.
            iso8583.setFieldValue("62", Convert.str2Bcd(temp));

            // Eight zero bytes reserve the MAC slot, so the packed length already includes it and
            // the real MAC can overwrite the tail in place.
            iso8583.setFieldValue("64", new byte[8]);

            byte[] packData = iso8583.pack();

            len = packData.length;
            // The MAC covers everything except the first 11 bytes and the 8-byte MAC slot; a
            // 100-byte message gives 81 bytes, offsets 11 to 91, with the MAC at 92 to 99.
            int calMacLen = len - 11 - 8;
            byte[] calMacBuf = new byte[calMacLen];
            System.arraycopy(packData, 11, calMacBuf, 0, calMacLen);

            // The listener computes the MAC; a null result is turned into PACKAGER_ERR_CALCMAC,
            // and only the first 8 bytes it returns are used.
            byte[] mac = listener.onCalcMac(calMacBuf);
            if (mac == null) {
                throw new PackagerException(PackagerException.PACKAGER_ERR_CALCMAC);
            }

            // copy mac field
            System.arraycopy(mac, 0, packData, len - 8, 8);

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

        byte[] buff;
        buff = iso8583.getField("39");
        if (buff != null) {
            // Field 39 is required; when the code is not "00" the method returns at once with just
            // the code, skipping the message type, identity and MAC checks below.
            rspTransComm.setRetCode(new String(buff));
        } else {
            throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);            // Incomplete recv data
        }
        // check response code
        if (!(new String(buff).equals("00")))
            return rspTransComm;

        buff = iso8583.getField("m");
        if (buff == null || !(new String(buff).equals(MSG_ID_RSP)))
            throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);            // Wrong recv MsgID

        buff = iso8583.getField("11");
        // The reply trace number must equal log value 9 of the request kept by pack.
        if (buff == null || !(new String(buff).equals(transComm.getLogValue(9))))
            throw new PackagerException(PackagerException.PACKAGER_ERR_TRANCE_NO);             // Wrong recv trace number

        rspTransComm.putLogValue(9, new String(buff));

        buff = iso8583.getField("41");
        if (buff == null || !(new String(buff).equals(transComm.getDataValue(12))))
            throw new PackagerException(PackagerException.PACKAGER_ERR_POS_ID);             // Wrong recv Term ID

        buff = iso8583.getField("42");
        if (buff == null || !(new String(buff).equals(transComm.getDataValue(13))))
            throw new PackagerException(PackagerException.PACKAGER_ERR_MERCH_NO);            // Wrong recv Merchant ID

        // Optional reply fields are copied into log slots only when present: 12 to 14, 13 to 15,
        // 14 to 18, 15 to 17, 32 trimmed to 32, 37 to 20, 38 to 22.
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
        // Field 44 is used only when it has at least 11 bytes; its first 11 characters, trimmed,
        // go to log slot 31.
        if (buff != null && buff.length >= 11) {
            rspTransComm.putLogValue(31, new String(buff).substring(0, 11).trim());
        }

        buff = iso8583.getField("63");
        if (buff != null) {
            // The first 3 characters of field 63 go to slot 34, and the remaining bytes are
            // decoded as GBK into slot 54; an encoding failure leaves slot 54 unset.
            rspTransComm.putLogValue(34, new String(buff).substring(0, 3));
            byte[] reserved = new byte[buff.length - 3];
            System.arraycopy(buff, 3, reserved, 0, reserved.length);
            try {
                rspTransComm.putLogValue(54, new String(reserved, "GBK"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // check mac
        int dataLen = rsp.length - 11 - 8;
        // The MAC range matches pack: skip the first 11 bytes and the last 8.
        byte[] data = new byte[dataLen];
        System.arraycopy(rsp, 11, data, 0, dataLen);

        int bufLen = 8;

        buff = iso8583.getField("64");
        if (buff == null || buff.length < bufLen) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);  // MAC missing
        }
        byte[] mac = listener.onCalcMac(data);
        // The received MAC must have at least 8 bytes and match the first 8 bytes of the
        // listener's MAC over the same range; otherwise PACKAGER_ERR_MAC is thrown.
        if (mac == null || mac.length < bufLen || !CommonUtils.cmpByteArray(buff, 0, mac, 0, bufLen)) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);  // MAC compare fail
        }

        return rspTransComm;
    }

}
