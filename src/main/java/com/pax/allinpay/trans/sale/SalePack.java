/*
 * Builds the sale request as an ISO 8583 message and checks the reply. pack turns the caller's
 * TransComm into a 0200 message; optional amount, fee, cardholder, chip and field 59 data are
 * added only when present. It then packs the message and writes a MAC into its last 8 bytes.
 * unpack checks the 0210 reply against the request that pack kept in the transComm field, so the
 * two calls must run in that order on the same instance. The checked values are copied into a new
 * TransComm.
 */
package com.pax.allinpay.trans.sale;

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

class SalePack extends IPackager<TransComm, byte[]> {
	// 消息类型
	private static final String MSG_ID_REQ = "0200";

	private static final String MSG_ID_RSP = "0210";

	static final String NET_MANAGE_CODE = "000";

	static final String SERVICE_CODE = "00";

	static final String PROC_CODE = "000000";

	static final String FUNC_CODE = "22";

	/**
	 * Used by Utils.encryptData for PAN and track data, and through onCalcMac both to sign
	 * requests and to check replies.
	 */
	private TransCommListener listener;

	private Context context;
	public SalePack(Context context, TransCommListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Set by pack and read by unpack when it checks amount, trace number, terminal ID and merchant
	 * ID. Without an earlier pack, a reply with code 00 ends in NullPointerException.
	 */
	private TransComm transComm;
	@Override
	public byte[] pack(TransComm trComm) throws PackagerException {

		transComm = trComm;

		byte[] packData;
		try {
			String temp = "";
			String enterMode = "";
			String PIN = "";
			int len = 0;

			// A new Iso8583 object per call, so no field values carry over from an earlier
			// message.
			Iso8583 iso8583 = new Iso8583(context);
			iso8583.resetAll();
			iso8583.resetValue();
			iso8583.loadTemplate(getTempleteStream());

			// 报文头
			String pHeader = transComm.getDataValue(26) + transComm.getDataValue(27);
			// Data slots 26 and 27 are joined here; unpack splits a reply header back at character
			// 10.
			iso8583.setFieldValue("h", pHeader);

			// 消息类型
			iso8583.setFieldValue("m", MSG_ID_REQ);

			// 取卡输入方式
			enterMode = transComm.getLogValue(19);

			// Only entry modes "01", "02", "05" and "07" pass. A null mode throws
			// NullPointerException, which the outer catch reports as PACKAGER_ERR_PACK.
			if ((!enterMode.equals("01")) && (!enterMode.equals("02"))
					&& (!enterMode.equals("05")) && (!enterMode.equals("07"))) {
				throw new PackagerException(PackagerException.PACKAGER_ERR_ENTER_MODE);
			}

			// 域2,主账号
			temp = transComm.getLogValue(13);
			// Field 2 is left out when the entry mode is "02", even if a PAN is present.
			if ((temp != null) && (temp.length() > 0)
					&& (!enterMode.equals("02"))) {
				iso8583.setFieldValue("2", Utils.encryptData(temp, false, listener));
			}
			// 交易处理码
			iso8583.setFieldValue("3", PROC_CODE);
			transComm.putDataValue(3, PROC_CODE);

			// 域4,金额
			temp = transComm.getLogValue(5);

            try{
                // The parse only checks the amount is numeric; field 4 carries the original string
                // unchanged. A null or non-numeric amount gives PACKAGER_ERR_AMOUNT.
                Long.parseLong(temp);
    		} catch(Exception e){
    			e.printStackTrace();
	    		throw new PackagerException(PackagerException.PACKAGER_ERR_AMOUNT);
		    }

			iso8583.setFieldValue("4", temp);

			// 域6,持卡人交易金额
			temp = transComm.getLogValue(58);
			// Fields 6 and 10 come from log slots 58 and 59; unpack writes the reply's fields 6
			// and 10 back into those same slots.
			if ((temp != null) && (temp.length() > 0)) {
				iso8583.setFieldValue("6", temp);
			}

			// 域10,持卡人交易金额手续费率
			temp = transComm.getLogValue(59);
			if ((temp != null) && (temp.length() > 0)) {
				iso8583.setFieldValue("10", temp);
			}

			// 域11,系统跟踪号
			iso8583.setFieldValue("11", transComm.getLogValue(9));

			// 域14,卡有效期
			temp = transComm.getLogValue(18);
			// Expiry values of any length other than four are dropped without an error.
			if ((temp != null) && (temp.length() == 4)) {
				iso8583.setFieldValue("14", temp);
			}

			// 域22,服务点输入方式码
			PIN = transComm.getDataValue(7);
			if ((PIN != null) && (PIN.length() > 0)) {
				enterMode += "1"; // PIN输入
			} else {
				enterMode += "2";
			}
			// The two-digit mode plus a PIN flag: mode "07" with a PIN gives "071", and mode "02"
			// without one gives "022".
			iso8583.setFieldValue("22", enterMode);

			// 域23,卡序列号
			temp = transComm.getEmvValue(3);
			if ((temp != null) && (temp.length() > 0)) {
				iso8583.setFieldValue("23", temp);
			}

			// 域25,服务点条件码
			iso8583.setFieldValue("25", SERVICE_CODE);

			// 域26,服务点PIN获取码
			if ((PIN != null) && (PIN.length() > 0)) {
				iso8583.setFieldValue("26", "12");
			}

			// 域35,二磁道数据
			temp = transComm.getLogValue(36);
			if ((temp != null) && (temp.length() > 0)) {
				iso8583.setFieldValue("35", Utils.encryptData(temp, false, listener));
			}

			// 域36,三磁道数据
			temp = transComm.getLogValue(37);
			if ((temp != null) && (temp.length() > 0)) {
				iso8583.setFieldValue("36", Utils.encryptData(temp, true, listener));
			}

			// 域41,受卡机终端标识码
			iso8583.setFieldValue("41", transComm.getDataValue(12));

			// 域42,受卡方标识码
			iso8583.setFieldValue("42", transComm.getDataValue(13));

			// 域49, 交易货币代码
			iso8583.setFieldValue("49", "156");

			temp = transComm.getLogValue(60);
			if ((temp != null) && (temp.length() > 0)) {
				// Field 51 comes from log slot 60, and unpack writes a non-empty reply field 51
				// back into that slot.
				iso8583.setFieldValue("51", temp);
			}

			// 52域与53域合起来才表示PIN block
			if ((PIN != null) && (PIN.length() > 0)) {
				iso8583.setFieldValue("52", Convert.str2Bcd(PIN));
				iso8583.setFieldValue("53", "2600000000000000");
			}

			// 域55，IC卡数据域
			temp = transComm.getEmvValue(4);
			if ((temp != null) && (temp.length() > 0)) {
				// The chip data in EMV slot 4 is a hex-style string converted to BCD bytes. On the
				// reply side, unpack turns field 55 back into a string with bcd2Str and stores it
				// in data slot 24.
				iso8583.setFieldValue("55", Convert.str2Bcd(temp));
			}

			// 域59
			temp = transComm.getDataValue(39);
			if ((temp != null) && (temp.length() > 0)) {
				// Data slot 39 is sent as BCD bytes, not as text.
				iso8583.setFieldValue("59", Convert.str2Bcd(temp));
			}

			// 域60
			String f60 = FUNC_CODE;
			// Field 60 example: with log slot 11 = "000123" and no slot 35, the result is
			// "22"+"000123"+"000"+"60"+"0000"+"00" = "2200012300060000000".
			f60 += transComm.getLogValue(11);
			f60 += NET_MANAGE_CODE;

			temp = "60"; // 终端读取能力
			temp += "0000"; // 芯片条件代码
			String f60_7 = transComm.getDataValue(35); // 识别码
			if ((f60_7 != null) && (f60_7.length() > 0)) {
				temp += f60_7;
			} else {
				temp += "00";
			}

			f60 += temp;

			iso8583.setFieldValue("60", f60);
			// The built field 60 is also kept in data slot 31 of the caller's request.
			transComm.putDataValue(31, f60);

			// 域64,消息校验码MAC
			iso8583.setFieldValue("64",  new byte[8]);

			packData = iso8583.pack();

			// MAC is calculated from offset 11
			len = packData.length;
			// MAC input runs from byte 11 to just before the MAC. A 120-byte message gives 101
			// bytes (indexes 11–111), and the MAC overwrites indexes 112–119.
			byte[] calMacBuf = new byte[len - 11 - 8];
			System.arraycopy(packData, 11, calMacBuf, 0, len - 11 - 8);

			// calculate mac data
			byte[] mac = listener.onCalcMac(calMacBuf);
			if (mac == null)
				throw new PackagerException(PackagerException.PACKAGER_ERR_CALCMAC);
			System.arraycopy(mac, 0, packData, len - 8, 8); // 报文的最后8个字节为MAC

			return packData;
		} catch (PackagerException e) {
			// Rethrown unchanged so specific codes such as PACKAGER_ERR_ENTER_MODE are not turned
			// into PACKAGER_ERR_PACK.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PackagerException(PackagerException.PACKAGER_ERR_PACK);
		}

	}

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

		TransComm rspTransComm = new TransComm();

		// 报文头
		byte[] header = iso8583.getField("h");
		rspTransComm.putDataValue(26, new String(header).substring(0, 10));
		rspTransComm.putDataValue(27, new String(header).substring(10));

		// 应答码
		buff = iso8583.getField("39");
		if (buff == null)
			throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);

		rspTransComm.setRetCode(new String(buff));

		// 应答码为非00，说明交易失败
		if (!new String(buff).equals("00")) {
			// A reply with any code other than "00" comes back holding only the header and
			// response code. Its message type, fields and MAC are not checked.
			return rspTransComm;
		}

		// 消息类型
		buff = iso8583.getField("m");
		if (buff == null || !new String(buff).equals(MSG_ID_RSP))
			throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);

		// 域4,金额
		buff = iso8583.getField("4");
		// The amounts are compared numerically, so zero-padding differences still match. A
		// non-numeric reply amount throws NumberFormatException, not a PackagerException.
		if (buff == null
				|| Long.parseLong(new String(buff)) != Long
						.parseLong(transComm.getLogValue(5)))
			throw new PackagerException(PackagerException.PACKAGER_ERR_TRANS_AMT);
		rspTransComm.putLogValue(5, new String(buff));

		// 域11,系统跟踪号
		buff = iso8583.getField("11");
		if (buff == null
				|| !new String(buff).equals(transComm.getLogValue(9)))
			throw new PackagerException(PackagerException.PACKAGER_ERR_TRANCE_NO);
		rspTransComm.putLogValue(9, new String(buff));

		// 域41,受卡机终端标识代码
		buff = iso8583.getField("41");
		if (buff == null
				|| !new String(buff).equals(transComm.getDataValue(12)))
			throw new PackagerException(PackagerException.PACKAGER_ERR_POS_ID);

		// 域42,受卡方标识码
		buff = iso8583.getField("42");
		// Terminal and merchant IDs must equal the request's data slots 12 and 13 exactly. They
		// are checked but not copied into the reply object.
		if (buff == null
				|| !new String(buff).equals(transComm.getDataValue(13)))
			throw new PackagerException(PackagerException.PACKAGER_ERR_MERCH_NO);

		// 域6，持卡人交易金额
		buff = iso8583.getField("6");
		if (buff != null)
			rspTransComm.putLogValue(58, new String(buff));

		// 域10，持卡人交易手续费
		buff = iso8583.getField("10");
		if (buff != null)
			rspTransComm.putLogValue(59, new String(buff));

		// 域12,受卡方所在地时间
		buff = iso8583.getField("12");
		if (buff != null)
			rspTransComm.putLogValue(14, new String(buff));

		// 域13,受卡方所在地日期
		buff = iso8583.getField("13");
		if (buff != null)
			rspTransComm.putLogValue(15, new String(buff));

		// 域14,卡有效期,非必选域
		buff = iso8583.getField("14");
		if (buff != null)
			rspTransComm.putLogValue(18, new String(buff));

		// 域15,清算日期
		buff = iso8583.getField("15");
		if (buff != null)
			rspTransComm.putLogValue(17, new String(buff));

		// 域32,受理机构标识码
		buff = iso8583.getField("32");
		if (buff != null)
			rspTransComm.putLogValue(32, new String(buff).trim());

		// 域37,检索参考号
		buff = iso8583.getField("37");
		if (buff != null)
			rspTransComm.putLogValue(20, new String(buff));

		// 域38,授权标识应答码
		buff = iso8583.getField("38");
		if (buff != null)
			rspTransComm.putLogValue(22, new String(buff));

		// 域44,附加响应数据
		buff = iso8583.getField("44");
		// Only the first 11 characters of field 44 are kept, trimmed, and only when the field has
		// at least 11 bytes.
		if (buff != null && buff.length >= 11)
			rspTransComm.putLogValue(31,
					new String(buff).substring(0, 11).trim());

		// 域51, 持卡人证件信息（密文），长度可变
		buff = iso8583.getField("51");
		if ((buff != null) && (buff.length > 0)) {
			rspTransComm.putLogValue(60, new String(buff));
		}

		// 域55，IC卡数据域
		buff = iso8583.getField("55");
		if ((buff != null) && (buff.length > 0)) {
			rspTransComm.putDataValue(24, Convert.bcd2Str(buff));
		}

		// 域57,B2B商户订单号（附加响应数据）
		buff = iso8583.getField("57");
		if ((buff != null) && (buff.length > 0)) {
			// Field 57 is stored as a string converted from BCD with bcd2Str, not as plain text.
			rspTransComm.putLogValue(61, Convert.bcd2Str(buff));
		}

		// 域63,自定义域
		buff = iso8583.getField("63");
		if (buff != null) {
			// Field 63 is split: the first 3 characters go to log slot 34, and the rest is decoded
			// as GBK into slot 54. If GBK is unavailable, slot 54 stays unset.
			rspTransComm.putLogValue(34, new String(buff).substring(0, 3));
			byte[] reserved = new byte[buff.length - 3];
			System.arraycopy(buff, 3, reserved, 0, reserved.length);
			try {
				rspTransComm.putLogValue(54, new String(reserved, "GBK"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// 域64,消息校验码
		byte[] data = new byte[rsp.length - 11 - 8];
		System.arraycopy(rsp, 11, data, 0, data.length);
		buff = iso8583.getField("64");

		// calculate mac data
		byte[] mac = listener.onCalcMac(data);
		if (!CommonUtils.cmpByteArray(buff, 0, mac, 0, 8))
			throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);

		return rspTransComm;
	}
}
