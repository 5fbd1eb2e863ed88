/*
 * Builds the 0100 authorization-void request and parses and checks its 0110 reply. pack first
 * checks the entry mode, then fills template fields from the TransComm, encrypting card data
 * through Utils.encryptData with the listener. It writes the processing code and field 60 back
 * into the TransComm and MACs the packed bytes through the listener. unpack builds a new TransComm
 * from the reply and checks it against the request saved by pack: message type, amount, trace
 * number, terminal and merchant. It then copies optional fields into log slots and verifies the
 * MAC. The package-level code constants are also read by AuthVoidReversePack, so changing them
 * changes the reversal too.
 */
package com.pax.allinpay.trans.authvoid;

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

class AuthVoidPack extends IPackager<TransComm, byte[]> {
    private Context context;
    private TransCommListener listener;
    /**
     * This holds the request given to pack. unpack compares the reply against it, so pack must be
     * called on this instance before unpack.
     */
    private TransComm transComm;
    
    private static final String MSG_ID_REQ = "0100";
    private static final String MSG_ID_RSP = "0110";
    
    /**
     * These constants are package-private so that AuthVoidReversePack sends the same processing,
     * service, function and network codes as this request.
     */
    final static String PROC_CODE = "200000";
    final static String SERVICE_CODE = "06";
    final static String FUNC_CODE = "11";
    final static String NET_MANAGE_CODE = "000";
    
    public AuthVoidPack(Context context, TransCommListener listener) {
        this.context = context;
        this.listener = listener;
    }
    
    @Override
    public byte[] pack(TransComm trComm) throws PackagerException {
        transComm = trComm;
        try
        {
            String temp = "";
            String enterMode = "";
            String PIN = "";
            int len = 0;
            
            // Each call builds and loads a fresh Iso8583, so no field values leak between
            // messages.
            Iso8583 iso8583 = new Iso8583(context);
            iso8583.resetAll();
            iso8583.resetValue();
            iso8583.loadTemplate(getTempleteStream());
            
            String pHeader = transComm.getDataValue(26) + transComm.getDataValue(27);
            iso8583.setFieldValue("h", pHeader);

            iso8583.setFieldValue("m", MSG_ID_REQ);

            //9B
            enterMode = transComm.getLogValue(19);
            // Only entry modes 01, 02, 05 and 07 are accepted; others give
            // PACKAGER_ERR_ENTER_MODE. A null entry mode throws NullPointerException here, which
            // the outer catch reports as PACKAGER_ERR_PACK.
            if (!(enterMode.equals("01") || enterMode.equals("02") || enterMode.equals("05") || enterMode.equals("07")))
            {
                throw new PackagerException(PackagerException.PACKAGER_ERR_ENTER_MODE);
            }
            
            //2
            //刷卡交易不上送2域
            temp = transComm.getLogValue(13);
            // This test relies on enterMode still being the two-character value; field 22's digit
            // is only appended further down.
            if ((temp != null) && temp.length() > 0 && !enterMode.equals("02"))
            {
                iso8583.setFieldValue("2", Utils.encryptData(temp, false, listener));
            }
            
            //3
            iso8583.setFieldValue("3", PROC_CODE);
            // The processing code is also stored in data slot 3, so the caller can read it from
            // the request object after packing.
            transComm.putDataValue(3, PROC_CODE);
            
            //4
            temp = transComm.getLogValue(5);
            try
            {
                // Parsing only checks that the amount is numeric. Null or non-numeric input gives
                // PACKAGER_ERR_AMOUNT.
                Long.parseLong(temp);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new PackagerException(PackagerException.PACKAGER_ERR_AMOUNT);
            }
            iso8583.setFieldValue("4", temp);
            
            //11
            iso8583.setFieldValue("11", transComm.getLogValue(9));
            
            //14
            temp = transComm.getLogValue(18);
            // Field 14 is sent only at exactly 4 characters.
            if ((temp != null) && temp.length() == 4)
            {
                iso8583.setFieldValue("14", temp);
            }
            
            //22
            PIN = transComm.getDataValue(7); //密码
            // Field 22 appends 1 when a PIN is present and 2 otherwise, so mode 07 without a PIN
            // becomes 072.
            if ((PIN != null) && PIN.length() > 0)
            {
                enterMode += "1";
            }
            else
            {
                enterMode += "2";
            }
            iso8583.setFieldValue("22", enterMode);
            
            //23
            temp = transComm.getEmvValue(3);
            if ((temp != null) && temp.length() > 0)
            {
                iso8583.setFieldValue("23", temp);
            }
            
            //25
            iso8583.setFieldValue("25", SERVICE_CODE);
            
            //26 PIN MAX.
            if ((PIN != null) && PIN.length() > 0)
            {
                iso8583.setFieldValue("26", "12");
            }
            
            //35
            temp = transComm.getLogValue(36);
            if ((temp != null) && temp.length() > 0)
            {
                // Field 35 passes false and field 36 passes true to Utils.encryptData; keep these
                // flags as they are when editing.
                iso8583.setFieldValue("35", Utils.encryptData(temp, false, listener));
            }
            
            //36
            temp = transComm.getLogValue(37);
            if ((temp != null) && temp.length() > 0)
            {
                iso8583.setFieldValue("36", Utils.encryptData(temp, true, listener));
            }
            
            //38
            temp = transComm.getLogValue(23); //授权码
            if ((temp != null) && temp.length() > 0)
            {
                iso8583.setFieldValue("38", temp);
            }
            
            //41
            iso8583.setFieldValue("41", transComm.getDataValue(12));
            //42
            iso8583.setFieldValue("42", transComm.getDataValue(13));
            
            //49
            iso8583.setFieldValue("49", "156");
            
            //52
            if ((PIN != null) && PIN.length() > 0)
            {
                // The PIN string from data value 7 is converted with Convert.str2Bcd before being
                // set, and field 53 is set to a fixed value only alongside it.
                iso8583.setFieldValue("52", Convert.str2Bcd(PIN));
                iso8583.setFieldValue("53", "2600000000000000");
            }
            
            //59
            temp = transComm.getDataValue(39);
            if ((temp != null) && temp.length() > 0)
            {
                // Field 59 comes from data value 39, is BCD-converted, and is omitted when empty.
                iso8583.setFieldValue("59", Convert.str2Bcd(temp));
            }
            
            //60
            String f60 = FUNC_CODE;
            // Example: FUNC_CODE 11 with batch 000123 and no data value 35 gives 11 + 000123 + 000
            // + 60 + 0000 + 00 = 1100012300060000000.
            f60 += transComm.getLogValue(11); //批次号
            f60 += NET_MANAGE_CODE;
            
            temp = "60"; //60.1, 60.2
            temp += "0000"; //60.3, 60.4
            String f60_7 = transComm.getDataValue(35); //PC POSID 
            if ((f60_7 != null) && f60_7.length() > 0)
            {
                temp += f60_7;
            }
            else
            {
                temp += "00";
            }
            f60 += temp;
            iso8583.setFieldValue("60", f60);
            // The finished field 60 is stored in data slot 31, where the caller can read it from
            // the request object.
            transComm.putDataValue(31, f60);
            
            //61
            String f61 = "";
            // Field 61 is twelve zeros followed by log value 16 at any non-empty length, or 0000
            // when that value is missing.
            f61 += "000000000000";
            temp = transComm.getLogValue(16);
            if ((temp != null) && temp.length() > 0)
            {
                f61 += temp;
            }
            else
            {
                f61 += "0000";
            }
            
            iso8583.setFieldValue("61", f61);
            
            //64
            iso8583.setFieldValue("64", new byte[8]);
            
            // The all-zero field 64 set just before this reserves the last 8 bytes of the packed
            // buffer for the MAC.
            byte[] packData = iso8583.pack();
            len = packData.length;
            // The MAC covers the bytes from offset 11 up to the last 8; for 150 bytes that is 131
            // bytes, with the MAC written at offsets 142 to 149.
            byte[] calMacBuf = new byte[len - 11 - 8];
            System.arraycopy(packData, 11, calMacBuf, 0, len - 11 - 8);
            
            byte[] mac = listener.onCalcMac(calMacBuf);
            if (mac == null)
            {
                throw new PackagerException(PackagerException.PACKAGER_ERR_CALCMAC);
            }
            else
            {
                System.arraycopy(mac, 0, packData, len - 8, 8);
            }
            
            return packData;
        }
        catch (PackagerException e)
        {
            // Specific PackagerException codes pass through unchanged; any other exception becomes
            // PACKAGER_ERR_PACK.
            throw e;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new PackagerException(PackagerException.PACKAGER_ERR_PACK);
        }
    }
    
    @Override
    public TransComm unpack(byte[] rsp) throws PackagerException {
        
        Iso8583 iso8583 = new Iso8583(context);
        iso8583.resetAll();
        iso8583.resetValue();

        try
        {
            iso8583.loadTemplate(getTempleteStream());
            iso8583.unpack(rsp);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new PackagerException(PackagerException.PACKAGER_ERR_UNPACK);
        }
        
        // The reply goes into a new TransComm. The stored request is only compared against it and
        // is never modified here.
        TransComm rspTransComm = new TransComm();
        
        byte[] header = iso8583.getField("h");
        // The header is split at 10 characters into data slots 26 and 27, which reverses the
        // concatenation done in pack.
        rspTransComm.putDataValue(26, new String(header).substring(0, 10));
        rspTransComm.putDataValue(27, new String(header).substring(10));
        
        //39
        byte[] buff = iso8583.getField("39");
        if (buff == null) throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
        rspTransComm.setRetCode(new String(buff));
        // A code other than 00 returns straight away with just the header and return code. None of
        // the following checks, including the MAC check, run in that case.
        if (!(new String(buff).equals("00"))) return rspTransComm;
        
        //m
        buff = iso8583.getField("m");
        // The reply's message type must be 0110, or PACKAGER_ERR_MSG_TYPE is thrown.
        if(buff == null || (!new String(buff).equals(MSG_ID_RSP))) throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);
        
        //4
        buff = iso8583.getField("4");
        // The amounts are compared as numbers, so a reply of 000000001000 matches a stored 1000. A
        // mismatch or a missing field gives PACKAGER_ERR_TRANS_AMT.
        if(buff == null || ((Long.parseLong(new String(buff))) != (Long.parseLong(transComm.getLogValue(5))))) throw new PackagerException(PackagerException.PACKAGER_ERR_TRANS_AMT);
        rspTransComm.putLogValue(5, new String(buff));
        
        //11
        buff = iso8583.getField("11");
        // The trace number, terminal id and merchant id must match the request as exact strings,
        // each with its own error code.
        if(buff == null || (!new String(buff).equals(transComm.getLogValue(9)))) throw new PackagerException(PackagerException.PACKAGER_ERR_TRANCE_NO);
        rspTransComm.putLogValue(9, new String(buff));
        
        //41
        buff = iso8583.getField("41");
        if(buff == null || (!new String(buff).equals(transComm.getDataValue(12)))) throw new PackagerException(PackagerException.PACKAGER_ERR_POS_ID);
        
        //42
        buff = iso8583.getField("42");
        if(buff == null || (!new String(buff).equals(transComm.getDataValue(13)))) throw new PackagerException(PackagerException.PACKAGER_ERR_MERCH_NO);
        
        //12
        buff = iso8583.getField("12");
        // The optional fields 12, 13, 14 and 15 are copied, when present, to log slots 14, 15, 18
        // and 17 in that order.
        if(buff != null)
        {
            rspTransComm.putLogValue(14, new String(buff));
        }
        
        //13
        buff = iso8583.getField("13");
        if(buff != null)
        {
            rspTransComm.putLogValue(15, new String(buff));
        }
        
        //14
        buff = iso8583.getField("14");
        if(buff != null)
        {
            rspTransComm.putLogValue(18, new String(buff));
        }
        
        //15
        buff = iso8583.getField("15");
        if(buff != null)
        {
            rspTransComm.putLogValue(17, new String(buff));
        }
        
        //32
        buff = iso8583.getField("32");
        if(buff != null)
        {
            // Field 32 is trimmed before storing; fields 37 and 38 are stored as received in log
            // slots 20 and 22.
            rspTransComm.putLogValue(32, new String(buff).trim());
        }
        
        //37
        buff = iso8583.getField("37");
        if (buff != null)
        {
            rspTransComm.putLogValue(20, new String(buff));
        }
        
        //38
        buff = iso8583.getField("38");
        if (buff != null)
        {
            rspTransComm.putLogValue(22, new String(buff));
        }
        
        //44
        buff = iso8583.getField("44");
        // Field 44 is used only when it has at least 11 bytes; its first 11 characters, trimmed,
        // go to log slot 31.
        if(buff != null && buff.length >= 11)
        {
            rspTransComm.putLogValue(31, new String(buff).substring(0, 11).trim());
        }
        
        //63
        buff = iso8583.getField("63");
        if(buff != null)
        {
            // The first 3 characters of field 63 go to log slot 34, and the remaining bytes are
            // decoded as GBK into log slot 54. If GBK is unsupported, slot 54 is left unset and
            // parsing continues.
            rspTransComm.putLogValue(34, new String(buff).substring(0, 3));
            byte[] reserved = new byte[buff.length - 3];
            System.arraycopy(buff, 3, reserved, 0, reserved.length);
            try
            {
                rspTransComm.putLogValue(54, new String(reserved, "GBK"));
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        
        //64 mac
        byte[] data = new byte[rsp.length - 11 - 8];
        System.arraycopy(rsp, 11, data, 0, data.length);
        buff = iso8583.getField("64");
        byte[] mac = listener.onCalcMac(data);
        if (!CommonUtils.cmpByteArray(buff, 0, mac, 0, 8))
        {
            throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);
        }
        
        
        return rspTransComm;
    }
}
