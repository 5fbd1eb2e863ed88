/*
 * Builds and parses the ISO 8583 request and reply for a barcode result check. pack fills a 0200
 * message from a TransComm, including a validated amount, a field 60 prefix chosen from log value
 * 4 and a field 61 built from three log values with zero defaults. It then asks the listener for a
 * MAC and writes it into the last 8 bytes. unpack accepts a 0210 reply only when amount, trace,
 * terminal and merchant match the request stored by pack. It copies reply values into a new
 * TransComm and verifies the MAC. pack must precede unpack on the same instance.
 */
package com.pax.allinpay.trans.barcodecheckresult;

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

public class BarcodeCheckResultPack extends IPackager<TransComm, byte[]> {

	private Context context;

	/**
	 * Holds the request from the last pack call; unpack reads amount, trace, terminal and merchant
	 * from it, so it must be set first.
	 */
	private TransComm transComm;

	private static final String MSG_ID_REQ = "0200";

	private static final String MSG_ID_RSP = "0210";

	static final String NET_MANAGE_CODE = "000"; // 网管类型

	static final String SERVICE_CODE = "36"; // 服务点服务代码

	static final String PROC_CODE = "390000"; // 交易处理码

	private TransCommListener listener;

	public BarcodeCheckResultPack(Context context, TransCommListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public byte[] pack(TransComm trComm) throws PackagerException {
		transComm = trComm;
		try {
			String temp = "", PIN = "";
			String enterMode = "";
			int len = 0;
			Iso8583 iso8583 = new Iso8583(context);

			iso8583.resetAll();

			iso8583.resetValue();

			iso8583.loadTemplate(IPackager.getTempleteStream());

			// header
			String pHeader = "" + transComm.getDataValue(26) + transComm.getDataValue(27);
			// The header is data values 26 and 27 joined, split back at character 10 in unpack.
			iso8583.setFieldValue("h", pHeader);
			// message id
			iso8583.setFieldValue("m", MSG_ID_REQ);

			enterMode = transComm.getLogValue(19); // 输入方式
			// The same four entry modes are allowed as elsewhere; field 2 is then skipped for mode
			// 02.
			if (!(enterMode.equals("01") || enterMode.equals("02") || enterMode.equals("05") || enterMode.equals("07"))) {
				throw new PackagerException(PackagerException.PACKAGER_ERR_ENTER_MODE);
			}
			temp = transComm.getLogValue(13); // 主账号
			if ((temp != null && temp.length() > 0) && !(enterMode.equals("02"))) {
				iso8583.setFieldValue("2", Utils.encryptData(temp, false, listener));
			}

			iso8583.setFieldValue("3", PROC_CODE); // 交易处理码
			transComm.putDataValue(3, PROC_CODE);

			temp = transComm.getLogValue(5);
			try {
				// The amount in log value 5 must parse as a long, so null, empty or non-digit text
				// raises PACKAGER_ERR_AMOUNT. The original string, leading zeros included, is what
				// goes into field 4.
				Long.parseLong(temp);
			} catch (Exception e) {
				e.printStackTrace();
				throw new PackagerException(PackagerException.PACKAGER_ERR_AMOUNT);
			}
			iso8583.setFieldValue("4", temp);

			iso8583.setFieldValue("11", transComm.getLogValue(9)); // 流水号
			temp = transComm.getLogValue(18);
			if (temp != null && temp.length() == 4) {
				iso8583.setFieldValue("14", temp);
			}
			PIN = transComm.getDataValue(7);
			if (PIN != null && PIN.length() > 0) { // 输入卡密码
				// A PIN in data value 7 appends 1 to the mode, otherwise 2, so mode 01 without a
				// PIN gives 012 in field 22.
				enterMode = enterMode + "1"; // 密码控制,有密码
			} else {
				enterMode = enterMode + "2"; // 密码控制,无密码
			}
			iso8583.setFieldValue("22", enterMode); // 服务点输入方式
			iso8583.setFieldValue("25", SERVICE_CODE); // 服务条件码

			iso8583.setFieldValue("41", transComm.getDataValue(12)); // 终端号
			iso8583.setFieldValue("42", transComm.getDataValue(13)); // 商户号

			iso8583.setFieldValue("49", "156"); // 交易币种码

			// PIN block and control fields are present only when a PIN was supplied.
			if (PIN != null && PIN.length() > 0) { // 输入卡密码
				iso8583.setFieldValue("52", Convert.str2Bcd(PIN)); // pin_block
				iso8583.setFieldValue("53", "2600000000000000"); // 密码控制
			}

			String f60 = "";
			// Field 60 starts with a code picked from log value 4: 109 gives 22, 110 gives 23, 111
			// gives 25, and anything else gives 00. A null log value 4 ends in PACKAGER_ERR_PACK.
			if (transComm.getLogValue(4).equals("109")) {
				f60 += "22";
			} else if (transComm.getLogValue(4).equals("110")) {
				f60 += "23";
			} else if (transComm.getLogValue(4).equals("111")) {
				f60 += "25";
			} else {
				f60 += "00";
			}
			// After the prefix come log value 11, NET_MANAGE_CODE, 60, 0000 and data value 35 or
			// 00. For log value 4 as 110 and log value 11 as 000123, it reads 2300012300060000000.
			f60 += transComm.getLogValue(11);
			f60 += NET_MANAGE_CODE;
			temp = "60";
			temp += "0000";
			String f60_7 = transComm.getDataValue(35);
			if (f60_7 != null && f60_7.length() > 0) {
				temp += f60_7;
			} else {
				temp += "00";
			}
			f60 += temp;
			iso8583.setFieldValue("60", f60);
			// The finished field 60 is also written back to the caller's TransComm as data value
			// 31, as the process code was as data value 3.
			transComm.putDataValue(31, f60);
			String f61 = "";
			// Field 61 joins log values 12, 10 and 16, substituting 000000, 000000 and 0000 for
			// any that are empty, so with none set it is sixteen zeros.
			temp = transComm.getLogValue(12);
			if (temp != null && temp.length() > 0) {
				f61 += temp;
			} else {
				f61 += "000000";
			}
			temp = transComm.getLogValue(10);
			if (temp != null && temp.length() > 0) {
				f61 += temp;
			} else {
				f61 += "000000";
			}
			temp = transComm.getLogValue(16);
			if (temp != null && temp.length() > 0) {
				f61 += temp;
			} else {
				f61 += "0000";
			}
			iso8583.setFieldValue("61", f61);
			// Field 62 is sent only when data value 32 is non-empty, and unpack copies a returned
			// field 62 back into data value 32.
			temp = transComm.getDataValue(32);
			if (temp != null && temp.length() > 0) {
				iso8583.setFieldValue("62", temp);
			}
			// Field 64 is reserved with zero bytes so the MAC can be written over the last 8 bytes
			// after packing.
			iso8583.setFieldValue("64", new byte[8]);
			byte[] packData = iso8583.pack();

			len = packData.length;
			// MAC is calculated over everything after the first 11 bytes but the last 8
			byte[] calMacBuf = new byte[len - 2 - 9 - 8];
			// For a 120-byte message, the listener receives bytes 11 to 111 (101 bytes) and its
			// MAC is written at bytes 112 to 119.
			System.arraycopy(packData, 11, calMacBuf, 0, (len - 2 - 9 - 8));
			byte[] mac = listener.onCalcMac(calMacBuf);
			if (mac == null) {
				throw new PackagerException(PackagerException.PACKAGER_ERR_CALCMAC);
			}
			System.arraycopy(mac, 0, packData, len - 8, 8);

			return packData;

		} catch (PackagerException e) {
			// Checks that already threw a PackagerException keep their specific code; all other
			// exceptions map to PACKAGER_ERR_PACK.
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

		byte[] header = iso8583.getField("h");
		rspTransComm.putDataValue(26, new String(header).substring(0, 10));
		rspTransComm.putDataValue(27, new String(header).substring(10));

		byte[] buff = iso8583.getField("39");
		if (buff == null) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
		}
		rspTransComm.setRetCode(new String(buff));
		// Any code but 00 returns early with only the header and code filled, skipping the field
		// checks and the MAC check.
		if (!new String(buff).equals("00"))
			return rspTransComm;

		buff = iso8583.getField("m");
		if (buff == null || !new String(buff).equals(MSG_ID_RSP)) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);
		}
		buff = iso8583.getField("4"); // 金额
		// Amounts are compared as numbers, so 000000001000 matches 1000. A non-numeric field 4
		// throws NumberFormatException out of unpack rather than a PackagerException.
		if (buff == null || Long.parseLong(new String(buff)) != Long.parseLong(transComm.getLogValue(5))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_TRANS_AMT);
		}
		rspTransComm.putLogValue(5, new String(buff)); // 金额

		buff = iso8583.getField("11"); // 流水号
		// Trace, terminal and merchant must echo the request stored by pack, each failing with its
		// own error code.
		if (buff == null || !new String(buff).equals(transComm.getLogValue(9))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_TRANCE_NO);
		}
		rspTransComm.putLogValue(9, new String(buff));

		buff = iso8583.getField("41"); // 终端号
		if (buff == null || !new String(buff).equals((transComm.getDataValue(12)))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_POS_ID);
		}

		buff = iso8583.getField("42"); // 商户号
		if (buff == null || !new String(buff).equals((transComm.getDataValue(13)))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MERCH_NO);
		}

		buff = iso8583.getField("12");// Local Time
		if (buff != null)
			rspTransComm.putLogValue(14, new String(buff));
		buff = iso8583.getField("13");// Local date
		if (buff != null)
			rspTransComm.putLogValue(15, new String(buff));
		buff = iso8583.getField("14");// Expdate
		if (buff != null)
			rspTransComm.putLogValue(18, new String(buff));
		buff = iso8583.getField("15");// 清算日期
		if (buff != null)
			rspTransComm.putLogValue(17, new String(buff));
		buff = iso8583.getField("32");// 受理方
		if (buff != null)
			rspTransComm.putLogValue(32, new String(buff).trim());
		buff = iso8583.getField("37");// 检索参考号
		if (buff != null)
			rspTransComm.putLogValue(20, new String(buff));
		buff = iso8583.getField("38");// 授权号
		if (buff != null)
			rspTransComm.putLogValue(22, new String(buff));
		buff = iso8583.getField("44");// rspInfo
		if (buff != null && buff.length >= 11) {
			rspTransComm.putLogValue(31, new String(buff).substring(0, 11).trim());
		}

		buff = iso8583.getField("46");
		if (buff != null && buff.length > 0) {
			// Field 46 is stored as text in data value 28, while field 47 is converted with
			// Convert.bcd2Str before going to data value 29.
			rspTransComm.putDataValue(28, new String(buff));
		}

		buff = iso8583.getField("47");
		if (buff != null && buff.length > 0) {
			rspTransComm.putDataValue(29, Convert.bcd2Str(buff));
		}
		
		buff = iso8583.getField("62");
		if (buff != null && buff.length > 0) {
			rspTransComm.putDataValue(32, new String(buff));
		}

		buff = iso8583.getField("63");// 保留域63
		if (buff != null && buff.length >= 3) {
			// The first 3 characters of field 63 go to log value 34; the bytes after them are
			// decoded as GBK into log value 54.
			rspTransComm.putLogValue(34, new String(buff).substring(0, 3));
			byte[] temp = new byte[buff.length - 3];
			System.arraycopy(buff, 3, temp, 0, temp.length);
			try {
				rspTransComm.putLogValue(54, new String(temp, "GBK"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// MAC 计算数据: 去掉前11字节和末尾8字节的MAC
		byte[] data = new byte[rsp.length - 11 - 8];
		// The MAC input is the received message without its first 11 and last 8 bytes, and it must
		// match the first 8 bytes of field 64.
		System.arraycopy(rsp, 11, data, 0, data.length);
		// 用POS接收到的报文里的64域进行校验
		buff = iso8583.getField("64");
		byte[] mac = listener.onCalcMac(data);
		if (!(CommonUtils.cmpByteArray(buff, 0, mac, 0, 8))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);
		}

		return rspTransComm;
	}
}
