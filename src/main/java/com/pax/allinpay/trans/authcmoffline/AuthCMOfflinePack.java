/*
 * Builds and parses the ISO 8583 messages for an offline pre-authorization completion, request
 * type "0220" and response type "0230". pack copies values from the caller's TransComm into a
 * fresh Iso8583 codec and computes the MAC through the listener. It also keeps the request so that
 * unpack can check the echoed fields against it. unpack first reads the response code and returns
 * early unless it is "00". Otherwise it validates the echoed fields, copies optional ones into a
 * new TransComm and only then verifies the MAC, so pack must run on the same instance before
 * unpack.
 */
package com.pax.allinpay.trans.authcmoffline;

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

/**
 * 线下预授权完成通讯类
 * 
 */
class AuthCMOfflinePack extends IPackager<TransComm, byte[]> {

	// 消息ID请求
	private static final String MSG_ID_REQ = "0220";
	// 消息ID响应
	private static final String MSG_ID_RSP = "0230";
	// 交易处理码
	static final String PROC_CODE = "000000";
	// DE25
	static final String SERVICE_CODE = "06";
	// DE60_1
	static final String FUNC_CODE = "24";
	// 网络管理信息码
	static final String NET_MANAGE_CODE = "000";

	private Context context;
	/**
	 * The listener is handed to Utils.encryptData for the card fields and asked for the MAC over
	 * both outgoing and incoming bytes.
	 */
	private TransCommListener listener;
	/**
	 * Set by pack and read by unpack for the amount, trace, terminal and merchant comparisons.
	 */
	private TransComm transComm; // 请求TransComm

	public AuthCMOfflinePack(Context context, TransCommListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * 组请求报文
	 * 
	 * @param trComm
	 *            请求TransComm
	 * @return 8583请求报文
	 * 
	 * @throws PackagerException
	 */
	@Override
	public byte[] pack(TransComm trComm) throws PackagerException {
		String temp = "";
		transComm = trComm;
		try {
			// A new codec is built and reset on every call, so no field values carry over between
			// messages.
			Iso8583 iso8583 = new Iso8583(context);
			iso8583.resetAll();
			iso8583.resetValue();
			iso8583.loadTemplate(getTempleteStream());
			// TPDU
			String pHeader = transComm.getDataValue(26)
					+ transComm.getDataValue(27);
			// The header is data value 26 followed by 27; unpack splits it again at character 10.
			iso8583.setFieldValue("h", pHeader);
			// MID
			iso8583.setFieldValue("m", MSG_ID_REQ);
			// DE22
			String enterMode = transComm.getLogValue(19);
			// Only these four entry modes are accepted. A null mode throws NullPointerException,
			// which the outer catch reports as PACKAGER_ERR_PACK.
			if (enterMode.equals("01")
					|| enterMode.equals("02")
					|| enterMode.equals("05")
					|| enterMode.equals("07")) {
			} else {
				throw new PackagerException(PackagerException.PACKAGER_ERR_ENTER_MODE);
			}
			// DE2
			temp = transComm.getLogValue(13);
			// DE2 is sent only when a value is present and the entry mode is not "02".
			if (temp != null && temp.length() > 0
						&& !enterMode.equals("02")) {
					iso8583.setFieldValue("2", Utils.encryptData(temp, false, listener));
			}
			// DE3
			iso8583.setFieldValue("3", PROC_CODE);
			// The processing code is written back into the request so the caller sees what was
			// sent.
			transComm.putDataValue(3, PROC_CODE);
			// DE4
			temp = transComm.getLogValue(5);
			// The amount is parsed only to validate it and is sent as the original string:
			// "000000010000" passes, while "10.00" or null fail with PACKAGER_ERR_AMOUNT.
			try {
				Long.parseLong(temp);
			} catch (Exception e) {
				e.printStackTrace();
				throw new PackagerException(PackagerException.PACKAGER_ERR_AMOUNT);
			}
			iso8583.setFieldValue("4", temp);

			// DE11
			iso8583.setFieldValue("11", transComm.getLogValue(9));

			// DE14
			temp = transComm.getLogValue(18);
			// The expiry is sent only when it is exactly four characters; any other length leaves
			// DE14 out without an error.
			if (temp != null && temp.length() == 4) {
				iso8583.setFieldValue("14", temp);
			}

			// DE22
			String PIN = transComm.getDataValue(7);
			// A third digit is appended to the two-digit mode, "1" when a PIN value exists and "2"
			// otherwise. For example, "05" with a PIN becomes "051". The same test decides DE26.
			if (PIN != null && PIN.length() > 0) {
				enterMode = enterMode + "1";
			} else {
				enterMode = enterMode + "2";
			}
			iso8583.setFieldValue("22", enterMode);

			// DE23
			temp = transComm.getEmvValue(3);
			if (temp != null && temp.length() > 0) {
				iso8583.setFieldValue("23", temp);
			}

			// DE25
			iso8583.setFieldValue("25", SERVICE_CODE);

			// DE26
			if (PIN != null && PIN.length() > 0) {
				iso8583.setFieldValue("26", "12");
			}

			// DE35
			temp = transComm.getLogValue(36);
			if (temp != null && temp.length() > 0) {
				iso8583.setFieldValue("35", Utils.encryptData(temp, false, listener));
			}

			// DE36
			temp = transComm.getLogValue(37);
			if (temp != null && temp.length() > 0) {
				iso8583.setFieldValue("36", Utils.encryptData(temp, true, listener));
			}

			// DE38
			temp = transComm.getLogValue(23);
			if (temp != null && temp.length() > 0) {
				iso8583.setFieldValue("38", temp);
			}

			// DE41
			iso8583.setFieldValue("41", transComm.getDataValue(12));

			// DE42
			iso8583.setFieldValue("42", transComm.getDataValue(13));

			// DE49
			iso8583.setFieldValue("49", "156");

			// DE51
			temp = transComm.getLogValue(60);
			if (temp != null && temp.length() > 0) {
				iso8583.setFieldValue("51", temp);
			}

			//DE59
			temp = transComm.getDataValue(39);
			if (temp != null && temp.length() > 0) {
				// DE59 is converted from its string form to BCD bytes before it is set.
				iso8583.setFieldValue("59", Convert.str2Bcd(temp));
			}

			// DE60
			String f60 = FUNC_CODE;
			// DE60 is a plain concatenation. With log 11 = "000123" and no data 35 the result is
			// "24"+"000123"+"000"+"60"+"0000"+"00" = "2400012300060000000".
			f60 += transComm.getLogValue(11);
			f60 += NET_MANAGE_CODE; // 网络管理信息码
			f60 += "60";
			f60 += "0000";
			String f60_7 = transComm
					.getDataValue(35);
			if (f60_7 != null && f60_7.length() > 0) {
				f60 += f60_7; // DE60_7
			} else {
				f60 += "00"; // DE60_7
			}
			iso8583.setFieldValue("60", f60);
			// The finished DE60 is stored in data value 31 of the request.
			transComm.putDataValue(31, f60);

			// DE61
			String f61 = "";
			// DE61 is twelve zeros followed by log value 16, or by "0000" when that value is
			// missing.
			f61 += "000000000000"; // DE61_1, DE61_2
			temp = transComm.getLogValue(16);
			if (temp != null && temp.length() > 0) {
				f61 += temp; // DE61_3
			} else {
				f61 += "0000"; // DE61_3
			}
			iso8583.setFieldValue("61", f61);

			// DE64
			iso8583.setFieldValue("64", new byte[8]);
			byte[] packData = iso8583.pack();
			int len = packData.length;
			// The MAC covers everything except the first 11 bytes and the last 8. For a 120-byte
			// message, 101 bytes are copied from offset 11.
			byte calMacBuf[] = new byte[len - 11 - 8];
			System.arraycopy(packData, 11, calMacBuf, 0, len - 11 - 8);
			byte[] mac = listener.onCalcMac(calMacBuf);
			// A null MAC gives PACKAGER_ERR_CALCMAC. A MAC shorter than 8 bytes makes the copy
			// below throw, which ends as PACKAGER_ERR_PACK.
			if (mac == null) {
				throw new PackagerException(PackagerException.PACKAGER_ERR_CALCMAC);
			}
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
	 * 8583拆包
	 * 
	 * @param rsp
	 *            8583响应报文
	 * @return 响应TransComm
	 * @throws PackagerException
	 */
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
		// TPDU
		byte[] header = iso8583.getField("h");
		// This reverses the concatenation in pack: the first 10 header characters go to data 26
		// and the rest to data 27.
		rspTransComm.putDataValue(26,
				new String(header).substring(0, 10));
		rspTransComm.putDataValue(27,
				new String(header).substring(10));

		// DE39
		byte[] buff = iso8583.getField("39");
		if (buff == null) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
		}
		rspTransComm.setRetCode(new String(buff));
		// 交易不成功则结束,返回DE39
		if (!(new String(buff)).equals("00")) {
			return rspTransComm;
		}

		// MID
		buff = iso8583.getField("m");
		if (buff == null || !(new String(buff)).equals(MSG_ID_RSP)) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);
		}

		// DE4
		buff = iso8583.getField("4");
		// The amounts are compared as numbers, so "000000010000" matches a request amount of
		// "10000".
		if (buff == null
				|| Long.parseLong(new String(buff)) != Long
						.parseLong(transComm
								.getLogValue(5))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_TRANS_AMT);
		}
		rspTransComm.putLogValue(5, new String(buff));

		// DE11
		buff = iso8583.getField("11");
		// The trace number must match the request exactly as a string.
		if (buff == null
				|| !(new String(buff)).equals(transComm
						.getLogValue(9))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_TRANCE_NO);
		}
		rspTransComm.putLogValue(9, new String(buff));

		// DE41
		buff = iso8583.getField("41");
		// The terminal and merchant IDs are checked against the request but not copied into the
		// response.
		if (buff == null
				|| !(new String(buff)).equals(transComm
						.getDataValue(12))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_POS_ID);
		}

		// DE42
		buff = iso8583.getField("42");
		if (buff == null
				|| !(new String(buff)).equals(transComm
						.getDataValue(13))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MERCH_NO);
		}

		// DE12
		buff = iso8583.getField("12");
		// The optional fields below are copied only when the response carries them, each into its
		// own log index.
		if (buff != null) {
			rspTransComm.putLogValue(14, new String(buff));
		}

		// DE13
		buff = iso8583.getField("13");
		if (buff != null) {
			rspTransComm.putLogValue(15, new String(buff));
		}

		// DE14
		buff = iso8583.getField("14");
		if (buff != null) {
			rspTransComm.putLogValue(18, new String(buff));
		}

		// DE15
		buff = iso8583.getField("15");
		if (buff != null) {
			rspTransComm.putLogValue(17, new String(buff));
		}

		// DE32
		buff = iso8583.getField("32");
		if (buff != null) {
			rspTransComm.putLogValue(32, new String(buff).trim());
		}

		// DE37
		buff = iso8583.getField("37");
		if (buff != null) {
			rspTransComm.putLogValue(20, new String(buff));
		}

		// DE38
		buff = iso8583.getField("38");
		if (buff != null) {
			rspTransComm.putLogValue(22, new String(buff));
		}

		// DE44
		buff = iso8583.getField("44");
		// Only the first 11 characters of DE44 are kept, trimmed; shorter values are ignored.
		if (buff != null && buff.length >= 11) {
			rspTransComm.putLogValue(31, new String(buff).substring(0,
					11).trim());
		}

		// DE51
		buff = iso8583.getField("51");
		if (buff != null && buff.length > 0) {
			rspTransComm.putLogValue(60,
					new String(buff));
		}
		
		// DE57
		buff = iso8583.getField("57");
		if (buff != null && buff.length > 0) {
			// DE57 arrives as BCD and is stored as its string form in log value 61.
			rspTransComm.putLogValue(61, Convert.bcd2Str(buff));
		}

		// DE63
		buff = iso8583.getField("63");
		if (buff != null) {
			// The first 3 characters of DE63 go to log 34. The remaining bytes are decoded as GBK
			// into log 54, and that value is left unset if the charset is unavailable.
			rspTransComm.putLogValue(34, new String(buff).substring(0, 3));
			byte[] reserved = new byte[buff.length - 3];
			System.arraycopy(buff, 3, reserved, 0, reserved.length);
			try {
				rspTransComm.putLogValue(54, new String(reserved, "GBK"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// DE64
		byte[] data = new byte[rsp.length - 11 - 8];
		System.arraycopy(rsp, 11, data, 0, data.length);
		buff = iso8583.getField("64");
		byte[] mac = listener.onCalcMac(data);
		if (!CommonUtils.cmpByteArray(buff, 0, mac, 0, 8)) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);
		}

		return rspTransComm;
	}

}
