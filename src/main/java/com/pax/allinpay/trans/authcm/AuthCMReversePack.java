/*
 * Builds the reversal request for this transaction type and reads the reply's response code. pack
 * follows the same steps as AuthCMPack.pack: it reuses that class's processing, service and
 * function codes and appends the same trailing 8-byte MAC. Field 39 carries the request's return
 * code, and field 61 is built from three stored log values instead of a zeroed prefix. unpack does
 * not build a new object: it writes the reply's response code into the TransComm that pack stored
 * and returns it, so pack must be called first on the same instance.
 */
package com.pax.allinpay.trans.authcm;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.pack.PackagerException;
import com.pax.allinpay.trans.utils.Utils;
import com.pax.util.iso8583.Iso8583;

/**
 * 冲正打包
 *
 */
class AuthCMReversePack extends IPackager<TransComm, byte[]> {
    /**
     * 构造函数
     */
    public AuthCMReversePack(Context context, TransCommListener Listener) {
        this.context = context;
        this.listener = Listener;
    }

    private Context context;

    private static final String MSG_ID_REQ = "0400";    ///< 交易请求报文消息类型

    /**
     * Set by pack; unpack updates and returns this same object rather than a copy.
     */
    private TransComm transComm;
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

            Iso8583 iso8583 = new Iso8583(context);
            iso8583.resetAll();
            iso8583.resetValue();
            iso8583.loadTemplate(getTempleteStream());

            // 填写域值-------------------------------------------------------------------------
            // TPDU
            String pHeader = String.valueOf(transComm.getDataValue(26));
            pHeader = pHeader + transComm.getDataValue(27);

            iso8583.setFieldValue("h", pHeader);

            // 报文类型
            iso8583.setFieldValue("m", MSG_ID_REQ);

            // 域02  主账号  C
            enterMode = transComm.getLogValue(19);

            // Unlike the sale request, the entry mode is not validated here and field 2 is sent
            // whenever an account number exists, including for mode 02.
            temp = transComm.getLogValue(13);
            if (null != temp && 0 < temp.length()) {
                iso8583.setFieldValue("2", Utils.encryptData(temp, false, listener));
            }

            // 域03  处理码  M
            iso8583.setFieldValue("3", AuthCMPack.PROC_CODE);

            // 域04  交易金额  M
            temp = transComm.getLogValue(5);
            try {
                Long.parseLong(temp);
            } catch (Exception e) {
                e.printStackTrace();
                throw new PackagerException(PackagerException.PACKAGER_ERR_AMOUNT);
            }
            iso8583.setFieldValue("4", temp);

            // 域11  流水号  M
            // 填写原流水号
            iso8583.setFieldValue("11", transComm.getLogValue(9));

            // 域14  卡有效期  C
            // 仅在长度为4位时上送
            temp = transComm.getLogValue(18);
            if (null != temp && 4 == temp.length()) {
                iso8583.setFieldValue("14", temp);
            }

            // 域22 服务点输入方式码  M
            PIN = transComm.getDataValue(7);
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
            iso8583.setFieldValue("25", AuthCMPack.SERVICE_CODE);

            // 域38  授权码  C
            temp = transComm.getLogValue(23);
            if (null != temp && temp.length() > 0) {
                iso8583.setFieldValue("38", temp);
            }


            // 域39 响应码  M
            temp = transComm.getRetCode();
            // The return code already held in the request object is sent unchanged as field 39.
            iso8583.setFieldValue("39", temp);


            // 域41  终端代码  M
            iso8583.setFieldValue("41", transComm.getDataValue(12));

            // 域42  商户代码  M
            iso8583.setFieldValue("42", transComm.getDataValue(13));

            // 域49  交易货币代码  M
            iso8583.setFieldValue("49", "156");

            // 域60 自定义域  M byte[]
            String f60 = AuthCMPack.FUNC_CODE;

            // Field 60 is built the same way as in AuthCMPack, but it is not written back to data
            // value 31.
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

            // The values are set on the engine without any length check.
            iso8583.setFieldValue("60", f60);

            // 域61 原交易信息  M byte[]

            String f61 = ""; // 原交易信息

            // 01 ~ 06
            temp = transComm.getLogValue(12);
            // Field 61 is log value 12, log value 10 and log value 16 in that order, with each
            // empty part zero-filled to 6, 6 and 4 characters.
            if (null != temp && temp.length() > 0) {
                f61 += temp;
            } else {
                f61 += "000000";
            }

            // 07 ~ 12
            temp = transComm.getLogValue(10);
            if (null != temp && temp.length() > 0) {
                f61 += temp;
            } else {
                f61 += "000000";
            }

            // 13 ~ 16 日期
            temp = transComm.getLogValue(16);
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
            // The MAC covers the bytes from offset 11 up to the last 8, and the result replaces
            // the zero field 64 at the end of the buffer.
            byte[] calMacBuf = new byte[len - 11 - 8];
            System.arraycopy(packData, 11, calMacBuf, 0, len - 11 - 8);
            byte[] mac = listener.onCalcMac(calMacBuf);
            if (null == mac)
                throw new PackagerException(PackagerException.PACKAGER_ERR_CALCMAC);
            System.arraycopy(mac, 0, packData, len - 8, 8);

            return packData;

        } catch (PackagerException e) {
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

        // 域39  响应码  M
        byte[] buff = iso8583.getField("39");
        if (null == buff) {
            throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
        }
        // Only the response code is read; no header, echo or MAC check is done on the reversal
        // reply.
        transComm.setRetCode(new String(buff));

        // The returned object is the same one passed to pack, so the caller's request now carries
        // the reversal's response code.
        return transComm;
    }

}
