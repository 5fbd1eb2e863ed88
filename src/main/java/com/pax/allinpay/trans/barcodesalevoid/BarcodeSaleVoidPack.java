/*
 * Builds the ISO 8583 request that voids a barcode sale and checks the server's reply. pack reads
 * the original transaction's log values and the terminal data from a TransComm and fills the
 * fields of a freshly loaded template. It then asks the listener for a MAC over the packed bytes
 * and writes it into the last 8 bytes. unpack decodes the reply into a new TransComm. On response
 * code "00" it checks the message type, amount, trace number, terminal id and merchant id against
 * the request, then verifies the MAC. pack has to run first on the same instance, because unpack
 * reads the request it stored.
 */
package com.pax.allinpay.trans.barcodesalevoid;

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
 * 条码-消费撤销报文打包和解包类 
 */
public class BarcodeSaleVoidPack extends IPackager<TransComm, byte[]> {

	private static final String MSG_ID_REQ = "0200";
	private static final String MSG_ID_RSP = "0210";
	
	static final String SERVICE_CODE = "36";
	static final String PROC_CODE = "200000";
	static final String FUNC_CODE = "23";
	static final String NET_MANAGE_CODE = "000";

	/**
	 * Request saved by pack. unpack compares the reply's amount, trace number, terminal id and
	 * merchant id against it, so it stays null until pack has run.
	 */
	private TransComm transComm;

	private Context context;

	/**
	 * Encrypts the card number in pack and computes the MAC in both pack and unpack.
	 */
	private TransCommListener listener;

	public BarcodeSaleVoidPack(Context context, TransCommListener listener)
	{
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

			// Each call builds, resets and loads its own Iso8583 instance, so no field value is
			// carried over from an earlier message.
			Iso8583 iso8583 = new Iso8583(context);
			iso8583.resetAll();
			iso8583.resetValue();
			iso8583.loadTemplate(IPackager.getTempleteStream());

			// 包头
			String pHeader = String.valueOf(transComm.getDataValue(26))
					+ transComm.getDataValue(27);

			// Data values 26 and 27 are joined into one header; unpack splits it again after the
			// tenth character.
			iso8583.setFieldValue("h", pHeader);

			// 消息类型
			iso8583.setFieldValue("m", MSG_ID_REQ);

			/// 2: 主账号
			// 输入方式
			enterMode = transComm.getLogValue(19);
			// Only entry modes 01, 02, 05 and 07 are accepted. A null log value 19 throws from
			// equals and ends up as PACKAGER_ERR_PACK in the general catch.
			if (enterMode.equals("01")
					|| enterMode.equals("02")
					|| enterMode.equals("05")
					|| enterMode.equals("07")) {
				temp = transComm.getLogValue(13);
				// Field 2 is sent encrypted, and only when a card number exists and the mode is
				// not 02, so mode 02 never carries a card number.
				if (temp!=null && temp.length()>0 && !enterMode.equals("02")) {
					iso8583.setFieldValue("2", Utils.encryptData(temp,
							false, listener));
				}
			} else {
				throw new PackagerException(PackagerException.PACKAGER_ERR_ENTER_MODE);
			}

			/// 3: 交易处理码
			iso8583.setFieldValue("3", PROC_CODE);
			// 将3：交易处理码存入类TransComm维护的数据中
			transComm.putDataValue(3, PROC_CODE);

			/// 4: 交易金额
			temp = transComm.getLogValue(5);
			// The parse only validates. The original text goes into field 4, so leading zeros are
			// kept, and a null or non-numeric amount becomes PACKAGER_ERR_AMOUNT.
			try {
				Long.parseLong(temp);
			} catch (Exception e) {
				e.printStackTrace();
				throw new PackagerException(PackagerException.PACKAGER_ERR_AMOUNT);
			}
			iso8583.setFieldValue("4", temp);

			/// 11: 受卡方系统跟踪号
			iso8583.setFieldValue("11", transComm.getLogValue(9));

			/// 22: 服务点输入方式
			PIN = transComm.getDataValue(7);
			// The PIN flag is appended to the two-digit entry mode, so mode 05 with PIN data gives
			// "051" and without it gives "052".
			if (PIN!=null && PIN.length()>0) {
				enterMode += "1";
			} else {
				enterMode += "2";
			}
			iso8583.setFieldValue("22", enterMode);

			/// 25: 服务点条件码
			iso8583.setFieldValue("25", SERVICE_CODE);

			/// 37: 受卡方系统参考号
			iso8583.setFieldValue("37", transComm.getLogValue(21));
			
			/// 38：原授权码
			temp = transComm.getLogValue(25);
			if (temp!=null && temp.length()>0) {
				iso8583.setFieldValue("38", temp);
			}
			
			/// 41: 受卡机终端标识码
			iso8583.setFieldValue("41", transComm.getDataValue(12));

			/// 42: 受卡方标识码
			iso8583.setFieldValue("42", transComm.getDataValue(13));

			/// 49: 交易货币代码
			iso8583.setFieldValue("49", "156");

			/// 60: 自定义域
			// 交易类型码
			String f60 = FUNC_CODE;
			// 批次号
			f60 += transComm.getLogValue(11);
			// 网络管理信息码
			f60 += NET_MANAGE_CODE;
			// 应用版本标识
			temp = "60";
			// 受卡方终端软件版本
			temp += "0000";
			// AID
			String f60_7 = transComm.getDataValue(35);
			if (f60_7 != null && f60_7.length() > 0) {
				temp += f60_7;
			} else {
				temp += "00";
			}
			// With batch "000123" and no AID the field reads "23" + "000123" + "000" + "60" +
			// "0000" + "00" = "2300012300060000000". The same string is stored as data value 31.
			f60 += temp;

			iso8583.setFieldValue("60", f60);

			// 将60存入类TransComm维护的数据中
			transComm.putDataValue(31, f60);

			/// 61: 自定义域
			String f61 = "";
			// 原交易批次号
			temp = transComm.getLogValue(12);
			// Field 61 joins the original batch, original trace number and original info,
			// zero-filling each missing part to 6, 6 and 4 digits. When all three are missing the
			// field is 16 zeros.
			if (temp != null && temp.length() > 0) {
				f61 += temp;
			} else {
				f61 += "000000";
			}
			// 原受卡方系统跟踪号
			temp = transComm.getLogValue(10);
			if (temp != null && temp.length() > 0) {
				f61 += temp;
			} else {
				f61 += "000000";
			}
			// 原交易信息（4 位，缺省为 0000）
			temp = transComm.getLogValue(16);
			if (temp != null && temp.length() > 0) {
				f61 += temp;
			} else {
				f61 += "0000";
			}

			iso8583.setFieldValue("61", f61);
			
			/// 64: 报文校验码
			iso8583.setFieldValue("64", new byte[8]);

			// 调用iso8583类打包，生成数据域
			byte[] packData = iso8583.pack();

			// 对包头和消息类型之后的数据进行mac计算并填充到相应位置
			len = packData.length;

			// The MAC covers everything after the 11-byte header and MTI, up to the zero
			// placeholder. For a 100-byte packet that is bytes 11..91, and the MAC then overwrites
			// bytes 92..99.
			byte[] calMacBuf = new byte[len - 11 - 8]; //不包括包头和MTI
			System.arraycopy(packData, 11, calMacBuf, 0, len - 11 - 8);
			// The listener's MAC is required; a null result stops packing with
			// PACKAGER_ERR_CALCMAC.
			byte[] mac = listener.onCalcMac(calMacBuf);
			if (mac == null) {
				throw new PackagerException(PackagerException.PACKAGER_ERR_CALCMAC);
			}
			// Only the first 8 bytes of the returned MAC are copied. A shorter array throws, and
			// the general catch reports it as PACKAGER_ERR_PACK.
			System.arraycopy(mac, 0, packData, len - 8, 8); //Mac是8个字节

			return packData;
		} catch (PackagerException e) {
			// Rethrown as is, so a specific error code is not replaced by the generic
			// PACKAGER_ERR_PACK below.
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

		// ISO8583->TransComm
		TransComm rspTransComm = new TransComm();

		// 包头
		byte[] header = iso8583.getField("h");
		// The reply header must have at least 10 characters. The first 10 go to data value 26 and
		// the rest to data value 27, mirroring pack.
		rspTransComm.putDataValue(26,
				new String(header).substring(0, 10));
		rspTransComm.putDataValue(27,
				new String(header).substring(10));

		// 响应码
		byte[] buff = iso8583.getField("39");
		if (buff == null) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
		}
		rspTransComm.setRetCode(new String(buff));

		// A reply with any code other than "00" is returned with only its header and code. The
		// identity checks and the MAC check below are skipped.
		if (!new String(buff).equals("00")) {

			return rspTransComm;
		}

		// 消息类型须为应答类型,否则丢弃该报文
		buff = iso8583.getField("m");
		if (buff == null || !new String(buff).equals(MSG_ID_RSP)) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);
		}

		// 金额
		buff = iso8583.getField("4");
		// Amounts are compared as numbers, so "000000001000" matches "1000". A reply amount that
		// is not numeric throws NumberFormatException rather than a PackagerException.
		if (buff == null
				|| Long.parseLong(new String(buff)) != Long.parseLong(transComm.getLogValue(5))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_TRANS_AMT);
		}
		rspTransComm.putLogValue(5, new String(buff));

		// 系统跟踪号
		buff = iso8583.getField("11");
		// The trace number, terminal id and merchant id must match the request's text exactly, or
		// the reply is rejected with its own error code.
		if (buff == null || !new String(buff).equals(transComm.getLogValue(9))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_TRANCE_NO);
		}
		rspTransComm.putLogValue(9, new String(buff));

		// 受卡机终端标识码
		buff = iso8583.getField("41");
		if (buff == null || !new String(buff).equals(transComm.getDataValue(12))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_POS_ID);
		}

		// 受卡机标识码
		buff = iso8583.getField("42");
		if (buff == null || !new String(buff).equals(transComm.getDataValue(13))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MERCH_NO);
		}

		// 交易本地时间
		buff = iso8583.getField("12");
		if (buff != null) {
			rspTransComm.putLogValue(14, new String(buff));
		}

		// 交易本地日期
		buff = iso8583.getField("13");
		if (buff != null) {
			rspTransComm.putLogValue(15, new String(buff));
		}

		// 卡有效期
		buff = iso8583.getField("14");
		if (buff != null) {
			rspTransComm.putLogValue(18, new String(buff));
		}

		// 结算日期
		buff = iso8583.getField("15");
		if (buff != null) {
			rspTransComm.putLogValue(17, new String(buff));
		}

		// 受理机构标识码
		buff = iso8583.getField("32");
		if (buff != null) {
			rspTransComm.putLogValue(32, new String(
					buff).trim());
		}

		// 受卡方系统参考号
		buff = iso8583.getField("37");
		if (buff != null) {
			rspTransComm.putLogValue(20, new String(buff));
		}

		// 授权码
		buff = iso8583.getField("38");
		if (buff != null) {
			rspTransComm.putLogValue(22, new String(buff));
		}

		// 附加响应数据
		buff = iso8583.getField("44");
		// Field 44 is used only when it holds at least 11 bytes, and only its first 11 characters
		// are kept, trimmed.
		if (buff != null && buff.length >= 11) {
			// For example, a field 44 of "ABC12345678XYZ" yields "ABC12345678".
			rspTransComm.putLogValue(31, new String(buff)
					.substring(0, 11).trim());
		}

		// 自定义域
		buff = iso8583.getField("60");
		if (buff != null && buff.length > 0) {
			// Field 60 comes back as BCD bytes and is stored as a digit string in data value 31,
			// where pack kept the request's field 60.
			rspTransComm.putDataValue(31, Convert.bcd2Str(buff));
		}

		// 63: 前 3 字节为机构代码，其余为 GBK 编码的保留数据
		buff = iso8583.getField("63");
		if (buff != null && buff.length >= 3) {
			// The first 3 bytes go to log value 34. The remaining bytes are decoded as GBK into
			// log value 54, which is an empty string when field 63 is exactly 3 bytes long.
			rspTransComm.putLogValue(34, new String(buff, 0, 3));

			byte[] reserved = new byte[buff.length - 3];

			System.arraycopy(buff, 3, reserved, 0, reserved.length);

			try {
				rspTransComm.putLogValue(54, new String(reserved,
						"GBK"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// MAC校验
		byte [] data = new byte[rsp.length - 11 - 8];
		// The MAC is recomputed over the same span pack used, from byte 11 up to the final 8
		// bytes. The first 8 bytes of the recomputed MAC are compared with field 64.
		System.arraycopy(rsp, 11, data, 0, data.length);
		buff = iso8583.getField("64");
		byte[] mac = listener.onCalcMac(data);
		if (!CommonUtils.cmpByteArray(buff, 0, mac, 0, 8)) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);
		}

		return rspTransComm;
	}
}
