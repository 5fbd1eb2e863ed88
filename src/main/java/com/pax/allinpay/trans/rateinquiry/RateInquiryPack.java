/*
 * Builds and parses the 0600/0610 rate inquiry for a card. pack reads card, track, amount and
 * terminal data from the request TransComm and encrypts the PAN and tracks through
 * Utils.encryptData with the listener. It then packs an ISO 8583 message, asks listener.onCalcMac
 * for a MAC over the bytes after the 11-byte header, and writes that MAC into the last 8 bytes.
 * unpack parses the reply and checks amount, audit number, terminal and merchant IDs against the
 * saved request. It then copies the rate fields into a new TransComm and verifies the MAC the same
 * way, so pack must run first on the instance.
 */
package com.pax.allinpay.trans.rateinquiry;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.pack.PackagerException;
import com.pax.allinpay.trans.utils.Utils;
import com.pax.commonlib.convert.Convert;
import com.pax.commonlib.utils.CommonUtils;
import com.pax.util.iso8583.Iso8583;

public class RateInquiryPack extends IPackager<TransComm, byte[]> {

	private Context context;
	private TransComm transComm;
	private TransCommListener listener;

	// Message Type
	private static final String MSG_ID_REQ = "0600";
	private static final String MSG_ID_RSP = "0610";
	static final String SERVICE_CODE = "00";
	static final String PROC_CODE = "970000";
	static final String FUNC_CODE = "01";

	public RateInquiryPack(Context context, TransCommListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public byte[] pack(TransComm trComm) throws PackagerException {
		transComm = trComm;
		try {
			String temp = "";
			String enterMode = "";
			String PIN = "";
			int len = 0;

			Iso8583 iso8583 = new Iso8583(context);
			iso8583.resetAll();
			iso8583.resetValue();
			iso8583.loadTemplate(getTempleteStream());

			// Header
			String pHeader = 
				transComm.getDataValue(26) + 
				transComm.getDataValue(27);
			iso8583.setFieldValue("h", pHeader);

			// Message Type
			iso8583.setFieldValue("m", MSG_ID_REQ);

			// Card number, not sent for entry mode 02
			enterMode = transComm.getLogValue(19);
			// Only entry modes "07", "01", "02" and "05" are accepted. Any other value, including
			// null, throws PACKAGER_ERR_ENTER_MODE.
			if ("07".equals(enterMode) || "01".equals(enterMode) || "02".equals(enterMode) || "05".equals(enterMode)) {
				temp = transComm.getLogValue(13);
				// Mode "02" never sends the PAN, even when slot 13 holds one.
				if (temp != null && temp.length() > 0
						&& !enterMode.equals("02")) {
					iso8583.setFieldValue("2", Utils.encryptData(temp, false, listener));
				}
			} else {
				throw new PackagerException(PackagerException.PACKAGER_ERR_ENTER_MODE);
			}

			// Processing Code
			iso8583.setFieldValue("3", PROC_CODE);
			// The processing code is also written back into the caller's request object, as field
			// 60 is further down.
			transComm.putDataValue(3, PROC_CODE);

			// Amount
			temp = transComm.getLogValue(5);
			// parseLong rejects a null or non-numeric amount, which becomes PACKAGER_ERR_AMOUNT
			// before anything is packed. The original string, with any leading zeros, is what goes
			// into field 4.
			try {
				Long.parseLong(temp);
			} catch (Exception e) {
				e.printStackTrace();
				throw new PackagerException(PackagerException.PACKAGER_ERR_AMOUNT);
			}
			iso8583.setFieldValue("4", temp);

			// Audit number
			iso8583.setFieldValue("11", transComm.getLogValue(9));

			// Expire Date
			temp = transComm.getLogValue(18);
			// The expiry date is sent only when it has exactly four characters; any other length
			// omits field 14.
			if (temp != null && temp.length() == 4) {
				iso8583.setFieldValue("14", temp);
			}

			// POS Entry Mode
			// Pan entry mode -> enterMode
			PIN = transComm.getDataValue(7);
			// Field 22 is the two-digit entry mode plus "1" when slot 7 holds PIN data, or "2"
			// otherwise. For example, "05" with a PIN gives "051".
			if (PIN != null && PIN.length() > 0) {
				enterMode += "1";
			} else {
				enterMode += "2";
			}

			iso8583.setFieldValue("22", enterMode);

			// Card sequence number
			temp = transComm.getEmvValue(3);
			if (temp != null && temp.length() > 0) {
				iso8583.setFieldValue("23", temp);
			}

			// Service Code
			iso8583.setFieldValue("25", SERVICE_CODE);

			// Track2
			temp = transComm.getLogValue(36);
			if (temp != null && temp.length() > 0) {
				// Track 2 is encrypted with the flag false, while track 3 below uses true.
				iso8583.setFieldValue("35", Utils.encryptData(temp, false, listener));
			}
			
			// Track3
			temp = transComm.getLogValue(37);
			if (temp != null && temp.length() > 0) {
				iso8583.setFieldValue("36", Utils.encryptData(temp, true, listener));
			}


			// Terminal ID
			iso8583.setFieldValue("41", transComm.getDataValue(12));

			// Merchant ID
			iso8583.setFieldValue("42", transComm.getDataValue(13));

			// CurrencyCode
			iso8583.setFieldValue("49", "156");

			// Function Code
			String f60 = FUNC_CODE;
			// BatchNumber
			f60 += transComm.getLogValue(11);
			iso8583.setFieldValue("60", f60);
			transComm.putDataValue(31, f60);

			// Mac
			iso8583.setFieldValue("64", new byte[8]);

			byte[] packData = iso8583.pack();

			len = packData.length;
			// MAC 数据从报文头之后开始
			byte[] calMacBuf = new byte[len - 11 - 8];
			System.arraycopy(packData, 11, calMacBuf, 0, len - 11 - 8);
			// 调用客户端提供的接口，加密算法由客户端定制
			byte[] mac = listener.onCalcMac(calMacBuf);

			// A null MAC aborts packing. Only the first 8 bytes of the returned MAC are copied in.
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
			iso8583.loadTemplate(getTempleteStream());
			iso8583.unpack(rsp);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PackagerException(PackagerException.PACKAGER_ERR_UNPACK);
		}

		TransComm rspTransComm = new TransComm();
		byte[] buff = null;
		// Header
		byte[] header = iso8583.getField("h");
		// The header text is split at character 10: the first 10 characters go to slot 26 and the
		// rest to slot 27, mirroring how pack joined them.
		rspTransComm.putDataValue(26,
				new String(header).substring(0, 10));
		rspTransComm.putDataValue(27,
				new String(header).substring(10));

		// Response Code
		buff = iso8583.getField("39");
		if (buff == null)
			throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
		rspTransComm.setRetCode(new String(buff));

		// A non-"00" code returns early, so a rejected reply skips the field checks and the MAC
		// check.
		if (!new String(buff).equals("00")) {
			return rspTransComm;
		}

		// Verify MESSAGE ID
		buff = iso8583.getField("m");
		if (buff == null || !(new String(buff).equals(MSG_ID_RSP)))
			throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);

		// Amount
		buff = iso8583.getField("4");
		// Amounts are compared as numbers, so "000000001000" matches a request amount of "1000".
		// The reply's own text is what gets stored in slot 5.
		if (buff == null
				|| !(Long.parseLong(new String(buff)) == Long.parseLong(transComm.getLogValue(5)))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_TRANS_AMT);
		} else {
			rspTransComm.putLogValue(5, new String(buff));
		}
		// Audit number 流水号
		buff = iso8583.getField("11");
		// The audit number must match the request exactly as a string, leading zeros included.
		if (buff == null
				|| !(new String(buff)
						.equals(transComm.getLogValue(9)))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_TRANCE_NO);
		} else {
			rspTransComm.putLogValue(9, new String(buff));
		}
		// Terminal ID
		buff = iso8583.getField("41");
		if (buff == null
				|| !(new String(buff).equals(transComm.getDataValue(12)))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_POS_ID);
		}
		// Merchant ID
		buff = iso8583.getField("42");
		if (buff == null
				|| !(new String(buff).equals(transComm.getDataValue(13)))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MERCH_NO);
		}

		// TransAmount
		buff = iso8583.getField("6");
		// Fields 6 and 10 go to log slots 58 and 59, each only when present in the reply.
		if (buff != null) {
			rspTransComm.putLogValue(58, new String(buff));
		}
		// BillExchangeRate
		buff = iso8583.getField("10");
		if (buff != null) {
			rspTransComm.putLogValue(59, new String(buff));
		}

		// Server Time
		buff = iso8583.getField("12");
		if (buff != null) {
			rspTransComm.putLogValue(14, new String(buff));
		}
		// Server Date
		buff = iso8583.getField("13");
		if (buff != null) {
			rspTransComm.putLogValue(15, new String(buff));
		}
		// Expire Date
		buff = iso8583.getField("14");
		if (buff != null) {
			rspTransComm.putLogValue(18, new String(buff));
		}
		// ACQ INST ID
		buff = iso8583.getField("32");
		if (buff != null) {
			rspTransComm.putLogValue(32, new String(buff).trim());
		}

		// Reference Number
		buff = iso8583.getField("37");
		if (buff != null) {
			rspTransComm.putLogValue(20, new String(buff));
		}
		buff = iso8583.getField("51");
		if (buff != null && buff.length > 0) {
			rspTransComm.putLogValue(60, new String(buff));
		}
		// Field 57 is BCD-decoded into slot 61, while field 51 above is stored as raw text in slot
		// 60. Both are stored only when non-empty.
		buff = iso8583.getField("57");
		if (buff != null && buff.length > 0) {
			rspTransComm.putLogValue(61, Convert.bcd2Str(buff));
		}

		// Mac check
		byte[] data = new byte[rsp.length - 11 - 8];// 总长度-头-mac=需要mac的长度
		// This is the same span pack used, so both sides compute the MAC over identical bytes.
		System.arraycopy(rsp, 11, data, 0, data.length);
		buff = iso8583.getField("64");
		byte[] mac = listener.onCalcMac(data);

		// Compares the first 8 bytes of field 64 with the freshly computed MAC. Any difference
		// rejects the reply, even though its fields were already parsed.
		if (!CommonUtils.cmpByteArray(buff, 0, mac, 0, 8))
			throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);

		return rspTransComm;
	}
}
