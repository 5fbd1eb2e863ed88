/*
 * Builds a MAC-signed 0200 request with processing code 390000 from a TransComm and verifies the
 * host's 0210 reply, both through an Iso8583 packer loaded from getTempleteStream. pack keeps the
 * request TransComm in a field, writes the processing code and field 60 back into it, and appends
 * a MAC from the listener. unpack builds a fresh TransComm for the reply but checks amount, trace,
 * terminal and merchant against the stored request, so pack must run first on the same instance.
 * The listener supplies both the PAN encryption and the MAC, and both directions MAC the same byte
 * window.
 */
package com.pax.allinpay.trans.walletCheckTransResult;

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

class WalletCheckTransResult extends IPackager<TransComm, byte[]> {
	private Context context;
	private TransCommListener listener;
	private static final String MSG_ID_REQ = "0200";
	private static final String MSG_ID_RSP = "0210";
	final static String NET_MANAGE_CODE = "000";
	final static String SERVICE_CODE = "37";
	final static String PROC_CODE = "390000";

	// global variable
	private TransComm transComm;
	
	// constructor
	public WalletCheckTransResult(Context ctx, TransCommListener lsn) {
		context = ctx;
		listener = lsn;
	}

	/**
	 * Packet the request data.
	 * 
	 * @param trComm
	 *            the request data.
	 * @return the packed request data.
	 * @throws PackagerException 
	 */
	@Override
	public byte[] pack(TransComm trComm) throws PackagerException {
		transComm = trComm;
		byte[] packData = null;
		
		try {
			String temp = "";
			String PIN = "";
			String enterMode = "";
			int len = 0;
			// define ISO8583 handler
			Iso8583 iso8583 = new Iso8583(context);

			iso8583.resetAll();
			iso8583.resetValue();
			iso8583.loadTemplate(getTempleteStream());

			// header
			String pHeader = transComm.getDataValue(26) + transComm.getDataValue(27);
			iso8583.setFieldValue("h", pHeader);

			// messageId
			iso8583.setFieldValue("m", MSG_ID_REQ);

			// pan field#2
			enterMode = transComm.getLogValue(19);
			// Only entry modes "01", "02", "05" and "07" are accepted; any other value fails with
			// PACKAGER_ERR_ENTER_MODE. A null log value 19 throws NullPointerException and ends up
			// as PACKAGER_ERR_PACK.
			if(enterMode.equals("01") ||
					enterMode.equals("02") || enterMode.equals("05") || enterMode.equals("07") ) {
			    temp = transComm.getLogValue(13);
			    if (temp != null && temp.length() > 0) {
			    	iso8583.setFieldValue("2", Utils.encryptData(temp, false, listener));
			    }
				
			} else {
				throw new PackagerException(PackagerException.PACKAGER_ERR_ENTER_MODE);
			}

			// processCode field#3
			iso8583.setFieldValue("3", PROC_CODE);
			transComm.putDataValue(3, PROC_CODE);

			// amountTrans field#4
			// check if 4 field is really a number
			temp = transComm.getLogValue(5);
    		try {
    			// The amount must parse as a long, so null, empty or non-digit text gives
    			// PACKAGER_ERR_AMOUNT. The original string, leading zeros included, is what goes
    			// into field 4.
    			Long.parseLong(temp);
    		} catch (Exception e) {
    			e.printStackTrace();
    			throw new PackagerException(PackagerException.PACKAGER_ERR_AMOUNT);
    		}
			// check end
			iso8583.setFieldValue("4", temp);

			// tranTraceNo field#11
			iso8583.setFieldValue("11", transComm.getLogValue(9));

			// dateExpired field#14
			temp = transComm.getLogValue(18);
			// The expiry date is sent only when it is exactly four characters.
			if (temp != null && temp.length() == 4) {
				iso8583.setFieldValue("14", temp);
			}

			// posEntryMode field#22
			PIN = transComm.getDataValue(7);
			// Field 22 appends a PIN flag to the two-digit entry mode: "1" when data value 7 holds
			// a PIN and "2" otherwise, so mode "05" with a PIN gives "051".
			if (PIN != null && PIN.length() > 0) {
				// PIN exist
				enterMode += "1";
			} else {
				enterMode += "2";
			}

			iso8583.setFieldValue("22", enterMode);

			// posCondCode field#25
			iso8583.setFieldValue("25", SERVICE_CODE);

			// posPinCatureCode filed#26
			if (PIN != null && PIN.length() > 0) {
	        	iso8583.setFieldValue("26", "12"); 
	        }

			// termNo field#41
			iso8583.setFieldValue("41", transComm.getDataValue(12));

			// merchNo field#42
			iso8583.setFieldValue("42", transComm.getDataValue(13));
			
			//track3Data field47
			temp = transComm.getDataValue(29);
			if (temp != null && temp.length() > 0) {
			    iso8583.setFieldValue("47", temp);
			}

			// field49
			iso8583.setFieldValue("49", "156");

			// field52 if we have PIN, have to set field 52 and 53
			if (PIN != null && PIN.length() > 0) {
				// Fields 26, 52 and 53 are added only when there is a PIN. The PIN text is
				// BCD-packed for field 52, and field 53 is a fixed value.
				iso8583.setFieldValue("52", Convert.str2Bcd(PIN));
				iso8583.setFieldValue("53", "2600000000000000");
			}
			
			// netManageCode filed#60	
			String f60 = "";
			// The first two digits of field 60 depend on log value 4: "22" for "300", "23" for
			// "301" and "00" for anything else. Log value 11, NET_MANAGE_CODE and the fixed
			// "60000000" follow, and the result is also kept in data value 31.
			if (transComm.getLogValue(4).equals("300")) {
				f60 += "22";
			} else if (transComm.getLogValue(4).equals("301")) {
				f60 += "23";
			} else {
				f60 += "00";
			}
			f60 += transComm.getLogValue(11);
			f60 += NET_MANAGE_CODE;
			temp = "60";
			temp += "0000";
			temp += "00";
			f60 += temp;
			iso8583.setFieldValue("60", f60);
			transComm.putDataValue(31, f60);

			// field61
			String f61 = "";
			// Field 61 joins log values 12, 10 and 16, in that order. Each is replaced by six, six
			// and four zeros respectively when missing or empty.
			temp = transComm.getLogValue(12);
			if (temp != null && temp.length() > 0) {
				f61 += temp;
			} else
				f61 += "000000";

			temp = transComm.getLogValue(10);
			if (temp != null && temp.length() > 0)
				f61 += temp;
			else
				f61 += "000000";

			temp = transComm.getLogValue(16);
			if (temp != null && temp.length() > 0)
				f61 += temp;
			else
				f61 += "0000";

			iso8583.setFieldValue("61", f61);

			// field64
			iso8583.setFieldValue("64", new byte[8]);

			// pack iso8583 packet
			packData = iso8583.pack();

			// mac field#64 1/3
			len = packData.length;
			// The MAC covers everything after the first 11 bytes, up to the zero placeholder.
			// This relies on field 64 being the last 8 bytes of the packet.
			byte[] calMacBuf = new byte[len - 11 - 8];
			System.arraycopy(packData, 11, calMacBuf, 0, len - 11 - 8);
			// For a 100-byte packet the MAC input is the 81 bytes from offset 11, and the first 8
			// MAC bytes overwrite offsets 92 to 99. A MAC shorter than 8 bytes makes the copy
			// below throw, which becomes PACKAGER_ERR_PACK.
			byte[] mac = listener.onCalcMac(calMacBuf);
			if (mac == null) {
				throw new PackagerException(PackagerException.PACKAGER_ERR_CALCMAC);
			}
			// set field 64 macBuf 2/3
			System.arraycopy(mac, 0, packData, len - 8, 8);
		}
		catch (PackagerException e) {
			throw e;
		}
		catch (Exception e) {
			// Every other failure in this block leaves as code PACKAGER_ERR_PACK; the PackagerExceptions
			// thrown above keep their own codes.
			e.printStackTrace();
			throw new PackagerException(PackagerException.PACKAGER_ERR_PACK);
		}
		
		return packData;
	}

	/**
	 * Unpack the response from Host.
	 * 
	 * @param rsp
	 *            the response package body, this is from host.
	 * @return a TransComm which includes the result and the fields unpacked.
	 * @throws PackagerException 
	 */
	@Override
	public TransComm unpack(byte[] rsp) throws PackagerException {
		byte[] buff;
		Iso8583 iso8583 = new Iso8583(context);

		iso8583.resetAll();
		iso8583.resetValue();

		try {
			iso8583.loadTemplate(getTempleteStream());
			iso8583.unpack(rsp);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PackagerException(PackagerException.PACKAGER_ERR_UNPACK);
		}

		// The reply goes into a new TransComm, so unpack leaves the request object unchanged.
		TransComm rspTransComm = new TransComm();

		buff = iso8583.getField("h");
		// The header must be at least ten bytes. Its first ten characters become data value 26 and
		// the rest data value 27, the reverse of how pack joined them.
		if (buff == null || buff.length < 10) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_UNPACK);
		}
		rspTransComm.putDataValue(26, new String(buff).substring(0, 10));
		rspTransComm.putDataValue(27, new String(buff).substring(10));

		buff = iso8583.getField("39");
		// A reply without field 39 is rejected as PACKAGER_ERR_BAG. A code other than "00" returns
		// only the header and response code, with no further checks and no MAC verification.
		if (buff == null) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
		} else {
			rspTransComm.setRetCode(new String(buff));
			if (!(new String(buff)).equals("00")) {
				return rspTransComm;
			}
		}

		buff = iso8583.getField("m");
		if (buff == null || !new String(buff).equals(MSG_ID_RSP)) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);
		}

		buff = iso8583.getField("4");
		// Amounts are compared as numbers, so "000000000100" in the reply matches "100" in the
		// request. Reply text that is not a number throws NumberFormatException, which is not
		// caught here.
		if (buff == null || Long.parseLong(new String(buff)) != Long.parseLong(transComm.getLogValue(5))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_TRANS_AMT);
		} else {
			// put data into rspComm
			rspTransComm.putLogValue(5, new String(buff));

		}

		// tranTraceNo
		buff = iso8583.getField("11");
		if (buff == null || !new String(buff).equals(transComm.getLogValue(9))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_TRANCE_NO);
		} else {
			// put data into rspComm
			rspTransComm.putLogValue(9, new String(buff));
		}

		// terminal ID
		buff = iso8583.getField("41");
		if (buff == null || !new String(buff).equals(transComm.getDataValue(12))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_POS_ID);
		}

		// merchant no
		buff = iso8583.getField("42");
		if (buff == null || !new String(buff).equals(transComm.getDataValue(13))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MERCH_NO);
		}

		buff = iso8583.getField("12");
		if (buff != null)
			rspTransComm.putLogValue(14, new String(buff));

		buff = iso8583.getField("13");
		if (buff != null)
			rspTransComm.putLogValue(15, new String(buff));

		buff = iso8583.getField("14");
		if (buff != null)
			rspTransComm.putLogValue(18, new String(buff));

		buff = iso8583.getField("15");
		if (buff != null)
			rspTransComm.putLogValue(17, new String(buff));

		buff = iso8583.getField("32");
		if (buff != null)
			rspTransComm.putLogValue(32, new String(buff).trim());

		buff = iso8583.getField("37");
		if (buff != null)
			rspTransComm.putLogValue(20, new String(buff));

		buff = iso8583.getField("38");
		if (buff != null)
			rspTransComm.putLogValue(22, new String(buff));
		
		buff = iso8583.getField("44");
		// Field 44 is kept only when it holds at least 11 bytes, and then only its first 11
		// characters, trimmed.
		if (buff != null && buff.length >= 11)
			rspTransComm.putLogValue(31, new String(buff).substring(0, 11).trim());
		
		buff = iso8583.getField("46");
		if (buff != null && buff.length > 0)
			rspTransComm.putDataValue(28, new String(buff));
		
		buff = iso8583.getField("47");
		if (buff != null && buff.length > 0) {
			// Field 47 is stored as its BCD digits in text form, unlike field 46, which is taken
			// as raw characters.
			rspTransComm.putDataValue(29, Convert.bcd2Str(buff));
		}
		
		buff = iso8583.getField("63");
		// Field 63 splits into a three-character code in log value 34 and the remaining bytes,
		// decoded as GBK, in log value 54. If GBK is unavailable, log value 54 is simply not set.
		if (buff != null && buff.length >= 3) {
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
		if (rsp.length < 11 + 8) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);
		}
		byte[] data = new byte[rsp.length - 11 - 8];
		System.arraycopy(rsp, 11, data, 0, data.length);
		buff = iso8583.getField("64");
		if (buff == null || buff.length < 8) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);
		}
		byte[] mac = listener.onCalcMac(data);
		if (mac == null || mac.length < 8 || !CommonUtils.cmpByteArray(buff, 0, mac, 0, 8)) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);
		}

		return rspTransComm;
	}

}
