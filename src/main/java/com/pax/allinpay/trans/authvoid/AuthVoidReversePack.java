/*
 * Builds the 0400 reversal of the authorization void and reads the reply's return code. It takes
 * the processing, service, function and network codes from AuthVoidPack and fills fields from the
 * same TransComm slots, so the reversal matches the request it undoes. The template loading, field
 * 64 placeholder and MAC steps are the same as in AuthVoidPack.pack. pack keeps the TransComm it
 * was given, and unpack writes the reply's field 39 back onto it, so unpack only works after pack
 * on the same instance.
 */
package com.pax.allinpay.trans.authvoid;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.pack.PackagerException;
import com.pax.allinpay.trans.utils.Utils;
import com.pax.util.iso8583.Iso8583;

class AuthVoidReversePack extends IPackager<TransComm, byte[]> {
    private Context context;
    private TransCommListener listener;
    /**
     * Set by pack; unpack changes the return code on this object and returns it.
     */
    private TransComm transComm;
    
    private static final String MSG_ID_REQ = "0400";
    
    
    public AuthVoidReversePack(Context context, TransCommListener listener) {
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
            
            // A fresh, cleared Iso8583 is loaded from the template on each call.
            Iso8583 iso8583 = new Iso8583(context);
            iso8583.resetAll();
            iso8583.resetValue();
            iso8583.loadTemplate(getTempleteStream());
            
            String pHeader = transComm.getDataValue(26) + transComm.getDataValue(27);
            iso8583.setFieldValue("h", pHeader);

            iso8583.setFieldValue("m", MSG_ID_REQ);

            //9B
            enterMode = transComm.getLogValue(19);
            
            //2
            temp = transComm.getLogValue(13);
            if ((temp != null) && temp.length() > 0)
            {
                // Field 2 is sent whatever the entry mode, and passes true to Utils.encryptData
                // where AuthVoidPack passes false.
                iso8583.setFieldValue("2", Utils.encryptData(temp, true, listener));
            }
            
            //3
            iso8583.setFieldValue("3", AuthVoidPack.PROC_CODE);
            
            //4
            temp = transComm.getLogValue(5);
            try
            {
                // A null or non-numeric amount gives PACKAGER_ERR_AMOUNT.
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
            
            //22
            PIN = transComm.getDataValue(7); //密码
            // The digit appended to field 22 is 1 with a PIN and 2 without, as in AuthVoidPack.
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
            iso8583.setFieldValue("25", AuthVoidPack.SERVICE_CODE);
            
            //38
            temp = transComm.getLogValue(23);
            if ((temp != null) && temp.length() > 0)
            {
                iso8583.setFieldValue("38", temp);
            }
            
            //39 响应码
            temp = transComm.getRetCode();
            // Field 39 carries the return code stored on the TransComm at the time of packing.
            iso8583.setFieldValue("39", temp);
            
            //41
            iso8583.setFieldValue("41", transComm.getDataValue(12));
            //42
            iso8583.setFieldValue("42", transComm.getDataValue(13));
            
            //49
            iso8583.setFieldValue("49", "156");

            //60
            String f60 = AuthVoidPack.FUNC_CODE;
            // Example: batch 000123 and no data value 35 give 11 + 000123 + 000 + 60000000 =
            // 1100012300060000000.
            f60 += transComm.getLogValue(11); //批次号
            f60 += AuthVoidPack.NET_MANAGE_CODE;
            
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
            
            //61
            String f61 = "";
            // Field 61 is built from log values 12, 10 and 16, each used only at exactly 6, 6 and
            // 4 characters and zero-filled otherwise. For example, 000456, a missing value and
            // 1234 give 0004560000001234, always 16 characters.
            temp = transComm.getLogValue(12);
            if ((temp != null) && temp.length() == 6)
            {
                f61 += temp;
            }
            else
            {
                f61 += "000000";
            }
            temp = transComm.getLogValue(10);
            if ((temp != null) && temp.length() == 6)
            {
                f61 += temp;
            }
            else
            {
                f61 += "000000";
            }
            temp = transComm.getLogValue(16);
            if ((temp != null) && temp.length() == 4)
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
            
            // The packed buffer already includes the 8 zero bytes of field 64, which the MAC
            // replaces.
            byte[] packData = iso8583.pack();
            len = packData.length;
            // The MAC covers the bytes after the first 11 and before the last 8; a packed length
            // under 19 fails here and ends as PACKAGER_ERR_PACK.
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
            // PackagerException codes pass through; any other exception is reported as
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
            // A template load or parse failure gives PACKAGER_ERR_UNPACK.
            throw new PackagerException(PackagerException.PACKAGER_ERR_UNPACK);
        }
        
        //39
        byte[] buff = iso8583.getField("39");
        // Only field 39 is read, and a missing one gives PACKAGER_ERR_BAG; no other field or MAC
        // of the reply is examined.
        if (buff == null) throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
        transComm.setRetCode(new String(buff));
        
        return transComm;
    }
}
