/*
 * Builds a 0400 request with processing code 000000 from a stored transaction record, and reads
 * back only the response code. pack copies the header, amount, trace, entry mode and card values
 * from the TransComm into an Iso8583 object loaded with the getTempleteStream template. It packs
 * the message with eight zero bytes in field 64, asks the listener for a MAC over the packed bytes
 * and writes the MAC over that placeholder. pack keeps the record it was given, and unpack writes
 * the reply code into that same object, so pack must run on an instance before unpack.
 */
package com.pax.allinpay.trans.sale;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.pack.PackagerException;
import com.pax.allinpay.trans.utils.Utils;
import com.pax.commonlib.convert.Convert;
import com.pax.util.iso8583.Iso8583;

class SaleReversePack extends IPackager<TransComm, byte[]> {
	private Context context;
	/**
	 * Request record saved by pack; unpack writes the reply code into it and returns it, so it
	 * stays null until pack has run.
	 */
	private TransComm transComm;
	private TransCommListener listener;
	private static final String MSG_ID_REQ = "0400";

	public SaleReversePack(Context context, TransCommListener listener) {
		this.context = context;
		this.listener = listener;
	}
	@Override
	public byte[] pack(TransComm trComm) throws PackagerException {
		this.transComm = trComm;
		try {
			String temp = "";
			String enterMode = "";
			String PIN = "";
			int len = 0;

			// 创建 Iso8583 对象
			Iso8583 iso8583 = new Iso8583(context);
			iso8583.resetAll();
			iso8583.resetValue();

			// 装载解包模板
			iso8583.loadTemplate(getTempleteStream());

			// 包头: TPDU + HEADER
			String pHeader = transComm.getDataValue(26)
					+ transComm.getDataValue(27);
			iso8583.setFieldValue("h", pHeader); // 包头

			// 消息类型
			iso8583.setFieldValue("m", MSG_ID_REQ);

			// 服务点输入方式
			enterMode = transComm.getLogValue(19);
			// 域 2 主帐号
			temp = transComm.getLogValue(13);
			// Field 2 is left out when log slot 13 is null or empty; otherwise the value goes
			// through Utils.encryptData with the listener.
			if (temp != null && temp.length() > 0) {
				iso8583.setFieldValue("2", // 域编号
						Utils.encryptData(temp, false, listener)); // 加密主帐号
			}

			// 域 3 处理码(交易类型)
			iso8583.setFieldValue("3", "000000");

			// 域 4 交易金额
			temp = transComm.getLogValue(5);
			// Only checks that the amount parses as a long; the string is sent unchanged, so
			// 000000000100 keeps its zeros, while null or 12.00 ends in PACKAGER_ERR_AMOUNT.
			try {
				Long.parseLong(temp);
			} catch (Exception e) {
				e.printStackTrace();
				throw new PackagerException(PackagerException.PACKAGER_ERR_AMOUNT);
			}
			iso8583.setFieldValue("4", temp);

			// 域 11 系统流水号
			iso8583.setFieldValue("11", transComm.getLogValue(9));

			// 域 14 卡失效日期
			temp = transComm.getLogValue(18);
			// Expiry is sent only when it is exactly four characters; any other length drops field
			// 14.
			if (temp != null && temp.length() == 4) {
				iso8583.setFieldValue("14", temp);
			}

			// 域 22 服务点输入方式码: 输入方式 + PIN 标志
			PIN = transComm.getDataValue(7);
			// Field 22 is the entry mode plus a PIN flag taken from data slot 7: mode 05 becomes
			// 051 with a PIN and 052 without one.
			if (PIN != null && PIN.length() > 0) {
				enterMode += "1"; // 带 PIN
			} else {
				enterMode += "2"; // 不带 PIN
			}
			iso8583.setFieldValue("22", enterMode);

			// 域 23 卡序列号
			temp = transComm.getEmvValue(3);
			if (temp != null && temp.length() > 0) {
				iso8583.setFieldValue("23", temp);
			}

			// 域 25 服务点条件码
			iso8583.setFieldValue("25", "00");

			// 域 38 授权码
			temp = transComm.getLogValue(23);
			if (temp != null && temp.length() > 0) {
				iso8583.setFieldValue("38", temp);
			}

			// 域 39 差错源代码
			temp = transComm.getRetCode();
			// Field 39 carries whatever code the record holds at packing time, without any check.
			iso8583.setFieldValue("39", temp);

			// 域 41 终端标识码
			iso8583.setFieldValue("41", transComm.getDataValue(12));

			// 域 42 商户号
			iso8583.setFieldValue("42", transComm.getDataValue(13));

			// 域 49 交易货币代码
			iso8583.setFieldValue("49", "156");

			// 域 55 IC 卡数据域
			temp = transComm.getDataValue(23);
			if (temp != null && temp.length() > 0) {
				iso8583.setFieldValue("55", Convert.str2Bcd(temp));
			}

			// 域 60: 交易类型码 + 批次号 + 网络管理信息码 + 附加信息
			String f60 = "22";
			f60 += transComm.getLogValue(11);
			f60 += "000";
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

			// 域 64 消息鉴别码
			iso8583.setFieldValue("64", new byte[8]); // 填为 8 个 0x00

			// 组报文
			byte[] packData = iso8583.pack();

			// 算 MAC
			len = packData.length;

			// 取 Mac 计算数据
			byte[] calMacBuf = new byte[len - 11 - 8];
			// The MAC input skips the first 11 bytes and the last 8; a 100-byte message gives
			// bytes 11 to 91, 81 bytes. Under 19 bytes the size is negative and the call ends as
			// PACKAGER_ERR_PACK.
			System.arraycopy(packData, 11, calMacBuf, 0, len - 11 - 8);
			// 计算 MAC
			byte[] mac = listener.onCalcMac(calMacBuf);
			if (mac == null) {
				throw new PackagerException(PackagerException.PACKAGER_ERR_CALCMAC);
			}
			// Field 64 is the highest field set, so its placeholder ends the message and the first
			// 8 MAC bytes replace it; a MAC shorter than 8 bytes throws and becomes
			// PACKAGER_ERR_PACK.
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
	 * Parses the reply with the same template and copies only field 39 into the saved request
	 * record; no message type, amount or MAC check is made. Template or parse failures become
	 * PACKAGER_ERR_UNPACK.
	 */
	@Override
	public TransComm unpack(byte[] rsp) throws PackagerException {
		// 创建报文解析对象
		Iso8583 iso8583 = new Iso8583(context);
		iso8583.resetAll();
		iso8583.resetValue();
		try {
			// 装载解包模板
			iso8583.loadTemplate(getTempleteStream());
			// 解包
			iso8583.unpack(rsp);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PackagerException(PackagerException.PACKAGER_ERR_UNPACK);
		}

		// 39域 - the error source code
		byte[] buff = iso8583.getField("39");
		if (buff == null) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
		}
		// Relies on the record saved by pack; on an instance where pack never ran this fails on
		// null.
		transComm.setRetCode(new String(buff));

		return transComm;
	}

}
