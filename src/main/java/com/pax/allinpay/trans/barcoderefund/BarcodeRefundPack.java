/*
 * Builds the ISO 8583 request for a barcode refund and checks the host reply. pack reads log and
 * data slots of a TransComm and fills a template loaded from getTempleteStream. It packs the
 * message, asks the listener for a MAC over the packed bytes and writes that MAC into the last 8
 * bytes. The request is kept in a field, so unpack on the same instance must follow pack. On
 * return code 00, unpack checks message type, amount, trace, terminal and merchant against that
 * request, copies optional fields into a new TransComm and verifies the MAC with the same
 * listener.
 */
package com.pax.allinpay.trans.barcoderefund;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.pack.PackagerException;
import com.pax.allinpay.trans.utils.Utils;
import com.pax.commonlib.utils.CommonUtils;
import com.pax.util.iso8583.Iso8583;

import java.io.UnsupportedEncodingException;

public class BarcodeRefundPack extends IPackager<TransComm, byte[]> {

	/**
	 * Request message type. unpack accepts only MSG_ID_RSP as the reply type, and checks it only
	 * when the return code is 00.
	 */
	private static final String MSG_ID_REQ = "0220";
	private static final String MSG_ID_RSP = "0230";

	// 服务点条件码 (域25)
	static final String SERVICE_CODE = "36";
	
	// 交易处理码 (域3)
	static final String PROC_CODE = "200000";
	// 网络管理信息码 (域60)
	static final String NET_MANAGE_CODE = "000";
	
	// 交易类型码 (域60)
	static final String FUNC_CODE = "25";
	
	/**
	 * Request passed to the latest pack call. unpack reads amount, trace, terminal and merchant
	 * from it, so it is null until pack has run.
	 */
	private TransComm transComm;

	private Context context;
	/**
	 * Encrypts card data through Utils.encryptData and computes the MAC for both pack and unpack.
	 */
	private TransCommListener listener;

	public BarcodeRefundPack(Context context, TransCommListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public byte[] pack(TransComm trComm) throws PackagerException{
		transComm = trComm;

		try {
			String temp = "";
			String enterMode = "";
			String PIN = "";

			int len = 0;
			
			// A fresh parser for each call, reset and loaded with the template, so no field values
			// carry over from earlier messages.
			Iso8583 iso8583 = new Iso8583(context);
			iso8583.resetAll();
			iso8583.resetValue();
			iso8583.loadTemplate(getTempleteStream());

			// The header is the two data slots joined; unpack splits the reply header back at
			// character 10.
			String pHeader = transComm.getDataValue(26) + transComm.getDataValue(27);
			iso8583.setFieldValue("h", pHeader);

			iso8583.setFieldValue("m", MSG_ID_REQ);

			// Only entry modes 01, 02, 05 and 07 are accepted; any other value stops packing with
			// PACKAGER_ERR_ENTER_MODE.
			enterMode = transComm.getLogValue(19);
			if (!enterMode.equals("01") && !enterMode.equals("02") && !enterMode.equals("05") && !enterMode.equals("07"))
				throw new PackagerException(PackagerException.PACKAGER_ERR_ENTER_MODE);
			
			// Field 2 is sent encrypted, and only when log slot 13 holds a value and the entry
			// mode is not 02.
			temp = transComm.getLogValue(13);
			if (temp != null && temp.length() > 0 && !enterMode.equals("02"))
				iso8583.setFieldValue("2", Utils.encryptData(temp, false, listener));

			iso8583.setFieldValue("3", PROC_CODE);
			// The processing code is also stored back into the request.
			transComm.putDataValue(3, PROC_CODE);
			temp = transComm.getLogValue(5);
			
			// The amount must parse as a long. The string itself, not the parsed number, goes into
			// field 4.
			try {
				Long.parseLong(temp);
			} catch (Exception e) {
				e.printStackTrace();
				throw new PackagerException(PackagerException.PACKAGER_ERR_AMOUNT);
			}
			
			iso8583.setFieldValue("4", temp);
			iso8583.setFieldValue("11", transComm.getLogValue(9));
			temp = transComm.getLogValue(18);
			// Field 14 is set only from a value of exactly 4 characters.
			if (temp != null && temp.length() == 4)
				iso8583.setFieldValue("14", temp);
			
			PIN = transComm.getDataValue(7);
			// Field 22 adds one digit to the entry mode: 1 when data slot 7 holds a PIN, else 2.
			// So mode 05 with a PIN gives 051.
			if (PIN != null && PIN.length() > 0)
				enterMode += "1";
			else
				enterMode += "2";
			iso8583.setFieldValue("22", enterMode);
			
			temp = transComm.getLogValue(62);
			if (temp != null && temp.length() > 0)
				iso8583.setFieldValue("23", temp);
			
			iso8583.setFieldValue("25", SERVICE_CODE);
			
			// Field 26 is sent only when a PIN is present, matching the 1 added to field 22.
			if (PIN != null && PIN.length() > 0)
				iso8583.setFieldValue("26", "12");
			
			iso8583.setFieldValue("37", transComm.getLogValue(21));
			iso8583.setFieldValue("41", transComm.getDataValue(12));
			iso8583.setFieldValue("42", transComm.getDataValue(13));
			iso8583.setFieldValue("49", "156");
			
			// Field 60 is built from FUNC_CODE, log slot 11, NET_MANAGE_CODE, then 60, 0000, and
			// data slot 35 or 00. With log slot 11 of 000001 and no slot 35 this gives
			// 2500000100060000000. The result is also kept in data slot 31.
			String f60 = FUNC_CODE;
			f60 += transComm.getLogValue(11);
			f60 += NET_MANAGE_CODE;
			
			temp = "60";
			
			temp += "0000";
			
			String f60_7 = transComm.getDataValue(35);
			if (f60_7 != null && f60_7.length() > 0)
				temp += f60_7;
			else
				temp += "00";
			
			f60 += temp;
			iso8583.setFieldValue("60", f60);
			transComm.putDataValue(31, f60);
			
			// Field 61 is twelve zeros followed by log slot 16, or by 0000 when that slot is
			// empty.
			String f61 = "";
			f61 += "000000000000";
			
			temp = transComm.getLogValue(16);
			if (temp != null && temp.length() > 0)
				f61 += temp;
			else
				f61 += "0000";
			
			iso8583.setFieldValue("61", f61);
			
			// Eight zero bytes reserve room for the MAC, so the packed length already includes it.
			iso8583.setFieldValue("64", new byte[8]);
			
			byte[] packData = iso8583.pack();
			
			len = packData.length;
			
			// The MAC input skips the first 11 bytes and the last 8. For a 100-byte message it
			// covers bytes 11 to 91, and the MAC fills bytes 92 to 99.
			byte[] calMacBuf = new byte[len-11-8];
			System.arraycopy(packData, 11, calMacBuf, 0, len-11-8);
			
			byte[] mac = listener.onCalcMac(calMacBuf);
			
			// A null MAC ends packing with PACKAGER_ERR_CALCMAC. A MAC shorter than 8 bytes makes
			// the copy throw, which the outer catch turns into PACKAGER_ERR_PACK.
			if (mac == null)
				throw new PackagerException(PackagerException.PACKAGER_ERR_CALCMAC);
			System.arraycopy(mac, 0, packData, len-8, 8);
			
			return packData;

		} catch (PackagerException e) {
			// A PackagerException is rethrown as it is, so its specific code survives. Any other
			// exception becomes PACKAGER_ERR_PACK.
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

		// Failures in template loading and in decoding both map to PACKAGER_ERR_UNPACK.
		try {
			iso8583.loadTemplate(getTempleteStream());
			iso8583.unpack(rsp);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PackagerException(PackagerException.PACKAGER_ERR_UNPACK);
		}

		TransComm rspTransComm = new TransComm();
		
		byte[] header = iso8583.getField("h");
		// The first 10 header characters go to data slot 26 and the rest to slot 27, the reverse
		// of the join in pack.
		rspTransComm.putDataValue(26, new String(header).substring(0, 10));
		rspTransComm.putDataValue(27, new String(header).substring(10));

		// A reply without field 39 is rejected with PACKAGER_ERR_BAG.
		byte[] buff = iso8583.getField("39");
		if (buff == null)
			throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
		rspTransComm.setRetCode(new String(buff));
		
		// On any return code other than 00 the reply is returned at once. Only the header and
		// return code are set, and the type, echo and MAC checks are skipped.
		if (!new String(buff).equals("00"))
			return rspTransComm;
		
		buff = iso8583.getField("m");
		if (buff == null || !(new String(buff).equals(MSG_ID_RSP)))
			throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);
		
		// Amounts are compared as numbers, so 000000000100 matches a request amount of 100. A
		// non-numeric value throws NumberFormatException out of unpack.
		buff = iso8583.getField("4");
		if (buff == null 
				|| Long.parseLong(new String(buff)) != Long.parseLong(transComm.getLogValue(5)))
			throw new PackagerException(PackagerException.PACKAGER_ERR_TRANS_AMT);
		rspTransComm.putLogValue(5, new String(buff));
		
		// The trace number must equal the request's log slot 9 exactly, compared as strings.
		buff = iso8583.getField("11");
		if(buff == null 
				|| !(new String(buff).equals(transComm.getLogValue(9))))
			throw new PackagerException(PackagerException.PACKAGER_ERR_TRANCE_NO);
		rspTransComm.putLogValue(9, new String(buff));
		
		// Terminal and merchant identifiers must echo data slots 12 and 13 of the request, or
		// unpack throws.
		buff = iso8583.getField("41");
		if (buff == null || !(new String(buff).equals(transComm.getDataValue(12))))
			throw new PackagerException(PackagerException.PACKAGER_ERR_POS_ID);
		
		buff = iso8583.getField("42");
		if (buff == null || !(new String(buff).equals(transComm.getDataValue(13))))
			throw new PackagerException(PackagerException.PACKAGER_ERR_MERCH_NO);
		
		// Optional reply fields are copied into log slots only when present; a missing field is
		// not an error.
		buff = iso8583.getField("12");
		if(buff != null)
			rspTransComm.putLogValue(14, new String(buff));
		
		buff = iso8583.getField("13");
		if(buff != null)
			rspTransComm.putLogValue(15, new String(buff));
		
		buff = iso8583.getField("14");
		if(buff != null)
			rspTransComm.putLogValue(18, new String(buff));
		
		buff = iso8583.getField("15");
		if(buff != null)
			rspTransComm.putLogValue(17, new String(buff));
		
		buff = iso8583.getField("32");
		if (buff != null)
			rspTransComm.putLogValue(32, new String(buff).trim());
		
		buff = iso8583.getField("37");
		if(buff != null)
			rspTransComm.putLogValue(20, new String(buff));
		
		buff = iso8583.getField("38");
		if(buff != null)
			rspTransComm.putLogValue(22, new String(buff));
		
		buff = iso8583.getField("44");
		// Only the first 11 characters of field 44 are kept, trimmed.
		if(buff != null && buff.length >= 11)
			rspTransComm.putLogValue(31, new String(buff).substring(0, 11).trim());
		
		buff = iso8583.getField("63");
		// Field 63 splits into a 3-character code for log slot 34 and the remaining bytes decoded
		// as GBK text for log slot 54. A decoding failure only leaves slot 54 unset.
		if(buff != null && buff.length >= 3) {
			rspTransComm.putLogValue(34, new String(buff).substring(0, 3));
			byte []reserved = new byte[buff.length-3];
			System.arraycopy(buff, 3, reserved, 0, reserved.length);
			try {
				rspTransComm.putLogValue(54, new String(reserved, "GBK"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// The MAC is recomputed over the same span as in pack, the raw reply minus its first 11
		// and last 8 bytes. It must match the first 8 bytes of field 64, or PACKAGER_ERR_MAC is
		// thrown.
		byte [] data = new byte[rsp.length-11-8];
		System.arraycopy(rsp, 11, data, 0, data.length);
		buff = iso8583.getField("64");
		byte []mac = listener.onCalcMac(data);
		if(!CommonUtils.cmpByteArray(buff, 0, mac, 0, 8))
			throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);
    	return rspTransComm;
	}
}
