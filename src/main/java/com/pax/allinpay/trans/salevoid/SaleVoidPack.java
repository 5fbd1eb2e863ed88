/*
 * Builds a 0200 request with processing code 200000 from a stored transaction record and checks
 * the 0210 reply against it. pack validates the entry mode, fills an Iso8583 object loaded from
 * getTempleteStream and packs it with an eight-byte zero field 64. It then gets a MAC from the
 * listener over the packed bytes and writes it into the last eight bytes. Along the way pack
 * stores the processing code and field 60 back into the request record and keeps that record in a
 * field. unpack builds a fresh TransComm from the reply, compares amount, trace, terminal and
 * merchant values with the kept record and verifies the reply MAC, so pack must be called on the
 * same instance first.
 */
package com.pax.allinpay.trans.salevoid;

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

class SaleVoidPack extends IPackager<TransComm, byte[]> {
	private Context context;
	/**
	 * Request record from the last pack call; unpack compares reply fields against it.
	 */
	private TransComm transComm;
	private TransCommListener listener;
	private static final String MSG_ID_REQ = "0200";
	private static final String MSG_ID_RSP = "0210";
	static final String NET_MANAGE_CODE = "000";
	static final String SERVICE_CODE = "00";
	static final String PROC_CODE = "200000";
	static final String FUNC_CODE = "23";

	public SaleVoidPack(Context context, TransCommListener listener) {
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

			//包头: TPDU + HEADER
			String pHeader = transComm.getDataValue(26)+ transComm.getDataValue(27);
			iso8583.setFieldValue("h",pHeader); // 包头
			
			// 消息类型
			iso8583.setFieldValue("m", MSG_ID_REQ);

			// 服务点输入方式, 只接受 01/02/05/07
			enterMode = transComm.getLogValue(19);
			// Any other entry mode, an empty one included, stops packing with
			// PACKAGER_ERR_ENTER_MODE; a null mode throws inside equals and ends as
			// PACKAGER_ERR_PACK.
			if (!(enterMode.equals("01") || enterMode.equals("02") || enterMode.equals("05") || enterMode.equals("07"))) {
				throw new PackagerException(PackagerException.PACKAGER_ERR_ENTER_MODE);
			}

			// 域 2 主帐号
			temp = transComm.getLogValue(13);
			if (temp != null && temp.length() > 0) {
				// With entry mode 02 field 2 is never sent, even when log slot 13 holds an account
				// number.
				if (!enterMode.equals("02")) {
					iso8583.setFieldValue("2", // 域编号
							Utils.encryptData(temp, false, listener)); // 加密主帐号
				}
			}

			// 域 3 处理码(交易类型)
			iso8583.setFieldValue("3", PROC_CODE);
			// Writes the processing code into the caller's record as a side effect of packing.
			transComm.putDataValue(3, PROC_CODE); // 存交易类型

			// 域 4 交易金额
			temp = transComm.getLogValue(5);
			// Only checks that the amount parses as a long; the string goes into field 4
			// unchanged, and unpack later compares the reply amount with this same slot.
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
			if (temp != null && temp.length() == 4) {
				iso8583.setFieldValue("14", temp);
			}

			// 域 22 服务点输入方式码: 输入方式 + PIN 标志
			PIN = transComm.getDataValue(7);
			// Appends 1 when data slot 7 holds a PIN and 2 otherwise, so mode 05 becomes 051 or
			// 052; the same PIN test also decides fields 26, 52 and 53.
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
			iso8583.setFieldValue("25", SERVICE_CODE);

			// 域 26 服务点PIN 获取码
			if (PIN != null && PIN.length() > 0) {
				iso8583.setFieldValue("26", "12"); // 12 => 输入 PIN 的最大可接受的字符数
			}

			// 域 35 二磁道数据
			temp = transComm.getLogValue(36);
			if (temp != null && temp.length() > 0) {
				// Track values from log slots 36 and 37 are passed through Utils.encryptData, with
				// the flag false for field 35 and true for field 36.
				iso8583.setFieldValue("35", Utils.encryptData(temp, false, listener));
			}

			// 域 36 三磁道数据
			temp = transComm.getLogValue(37);
			if (temp != null && temp.length() > 0) {
				iso8583.setFieldValue("36", Utils.encryptData(temp, true, listener));
			}

			// 域 37 系统参考号
			iso8583.setFieldValue("37",transComm.getLogValue(21));

			// 域 38 授权码
			temp = transComm.getLogValue(23);
			if (temp != null && temp.length() > 0) {
				iso8583.setFieldValue("38", temp);
			}

			// 域 41 终端标识码
			iso8583.setFieldValue("41", transComm.getDataValue(12));
			
			// 域 42 商户号
			iso8583.setFieldValue("42", transComm.getDataValue(13));
			
			// 域 49 交易货币代码
			iso8583.setFieldValue("49", "156");
            
            // 域 52 PIN 数据, 域 53 安全控制信息
			if (PIN != null && PIN.length() > 0) {
				// The PIN string is converted with Convert.str2Bcd, and the fixed field 53 value
				// is sent only together with it.
				iso8583.setFieldValue("52",Convert.str2Bcd(PIN));
				iso8583.setFieldValue("53", "2600000000000000");
			}

			// 域 60: 交易类型码 + 批次号 + 网络管理信息码 + 附加信息
			String f60Prefix = FUNC_CODE;
			// Example with batch 000001 and data slot 35 holding 01: 23 + 000001 + 000 + 60 + 0000
			// + 01 gives 2300000100060000001.
			f60Prefix += transComm.getLogValue(11);
			f60Prefix += NET_MANAGE_CODE;
			String f60Suffix = "60";
			f60Suffix += "0000";
			String f60IssuerIdnt = transComm.getDataValue(35);
			if (f60IssuerIdnt != null && f60IssuerIdnt.length() > 0) {  
				f60Suffix += f60IssuerIdnt;
			} else { 
				f60Suffix += "00";
			}
			f60Prefix += f60Suffix;  
			iso8583.setFieldValue("60", f60Prefix); 
			// The complete field 60 string is also stored in data slot 31 of the request record.
			transComm.putDataValue(31, f60Prefix);
			
			
			// 域 61: 三段数据, 缺省时补零 (6 + 6 + 4)
			String f61 = "";
			// Joins log slots 12, 10 and 16, putting 000000, 000000 and 0000 in place of any null
			// or empty part; with only slot 12 set to 000123 the result is 0001230000000000.
			// Supplied values are appended at whatever length they have.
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

			// 域 64 消息鉴别码
			// 填为 8 个 0x00
			iso8583.setFieldValue("64", new byte[8]);
			
			// 组报文
			byte[] packData = iso8583.pack();

			// 算 MAC
			len = packData.length;

			// 取 Mac 计算数据
			byte[] calMacBuf = new byte[len - 11 - 8];
			// The MAC input is the packed message without its first 11 bytes and its last 8, the
			// zero placeholder of field 64.
			System.arraycopy(packData, 11, calMacBuf, 0, len - 11 - 8);

			// 计算 MAC
			byte[] mac = listener.onCalcMac(calMacBuf);
			if (mac == null) {
				throw new PackagerException(PackagerException.PACKAGER_ERR_CALCMAC);
			}
			// Field 64 is the highest field set, so it ends the message and the first 8 MAC bytes
			// replace the placeholder.
			System.arraycopy(mac, 0, packData, len - 8, 8);

			return packData;
		} catch (PackagerException e) {
			// Rethrown unchanged so codes such as PACKAGER_ERR_ENTER_MODE are not replaced by the
			// generic PACKAGER_ERR_PACK.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PackagerException(PackagerException.PACKAGER_ERR_PACK);
		}
	}

	/**
	 * Parses the reply and returns a new TransComm, not the request record; a failing template
	 * load or parse becomes PACKAGER_ERR_UNPACK.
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
		
		// 获得响应报文封装对象
		TransComm rspTransComm = new TransComm();

		// Splits the header at character 10, putting the first ten in data slot 26 and the rest in
		// slot 27, the two slots pack joined.
		byte[] header = iso8583.getField("h");
		rspTransComm.putDataValue(26,
				new String(header).substring(0, 10));
		rspTransComm.putDataValue(27,
				new String(header).substring(10));

		// 39域 - the error source code
		byte[] buff = iso8583.getField("39");
		if (buff == null) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
		}
		rspTransComm.setRetCode(new String(buff));

		// With a code other than 00 the reply is returned holding only header and code; message
		// type, amount, identifiers and MAC go unchecked on this path.
		if (!new String(buff).equals("00")) { // 返回码不正确
			return rspTransComm;
		}

		// m-the transmission message type
		buff = iso8583.getField("m"); // m
		// From here every failed check throws, so a normal return means all of them passed.
		if (buff == null || !new String(buff).equals(MSG_ID_RSP)) {
			// 消息类型不对
			throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);
		}

		// 域 4 交易金额
		buff = iso8583.getField("4");
		// Amounts are compared as numbers, so a reply of 000000000100 matches a request of 100; a
		// non-numeric value throws NumberFormatException, which is not turned into a
		// PackagerException.
		if (buff == null
				|| ((Long.parseLong(new String(buff))) != Long
						.parseLong(transComm.getLogValue(5)))) {
			// 交易金额不匹配
			throw new PackagerException(PackagerException.PACKAGER_ERR_TRANS_AMT);
		}
		rspTransComm.putLogValue(5, new String(buff));

		// 域 11 系统流水号
		buff = iso8583.getField("11");
		// Trace, terminal and merchant values must match the request text exactly.
		if (buff == null
				|| !new String(buff).equals(transComm.getLogValue(9))) {
			// 流水号匹配错误
			throw new PackagerException(PackagerException.PACKAGER_ERR_TRANCE_NO);
		}
		rspTransComm.putLogValue(9, new String(buff));
				
		// 域 41 终端标识码
		buff = iso8583.getField("41");
		if (buff == null
				|| !new String(buff).equals(transComm
						.getDataValue(12))) {
			// 终端号不匹配
			throw new PackagerException(PackagerException.PACKAGER_ERR_POS_ID);
		}

		// 域 42 商户号
		buff = iso8583.getField("42");
		if (buff == null
				|| !new String(buff).equals(transComm
						.getDataValue(13))) {
			// 商户号不匹配
			throw new PackagerException(PackagerException.PACKAGER_ERR_MERCH_NO);
		}
		
		// 域 12 卡上的本地时间
		buff = iso8583.getField("12");
		// Optional fields are copied only when present, and slot numbers differ from field
		// numbers: field 12 goes to log slot 14, field 37 to slot 20.
		if (buff != null) {
			rspTransComm.putLogValue(14, new String(buff));
		}

		// 域 13 卡上的本地日期
		buff = iso8583.getField("13");
		if (buff != null) {
			rspTransComm.putLogValue(15, new String(buff));
		}

		// 域 14 卡失效日期
		buff = iso8583.getField("14");
		if (buff != null) {
			rspTransComm.putLogValue(18, new String(buff));
		}

		// 域 15 结算日期
		buff = iso8583.getField("15");
		if (buff != null) {
			rspTransComm.putLogValue(17, new String(buff));
		}
		
		
		// 域 32 收单行标识
		buff = iso8583.getField("32");
		if (buff != null) {
			rspTransComm
					.putLogValue(32, new String(buff).trim());
		}

		// 域 37 系统参考号
		buff = iso8583.getField("37");
		if (buff != null) {
			rspTransComm.putLogValue(20, new String(buff));
		}

		// 域 38 授权码
		buff = iso8583.getField("38");
		if (buff != null) {
			rspTransComm.putLogValue(22, new String(buff));
		} 

		// 域 44: 取前 11 字节
		buff = iso8583.getField("44");
		// Only the first 11 characters of field 44 are kept, trimmed; a shorter field is skipped.
		if (buff != null && buff.length >= 11) {
			rspTransComm.putLogValue(31,
					new String(buff).substring(0, 11).trim());
		}

		// 域 63 附加数据: 前 3 字节代码, 其余为 GBK 编码的补充数据
		buff = iso8583.getField("63");
		// The first 3 characters go to log slot 34, and the bytes after the first 3 are decoded as
		// GBK into slot 54; if GBK is unsupported, slot 54 is left unset.
		if (buff != null && buff.length >= 3) {
			rspTransComm
					.putLogValue(34, new String(buff).substring(0, 3));
			byte[] reserved = new byte[buff.length - 3];
			System.arraycopy(buff, 3, reserved, 0, reserved.length);
			try {
				rspTransComm.putLogValue(54, new String(reserved,"GBK"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
 
		// 计算 Mac
		byte[] data = new byte[rsp.length - 11 - 8];
		// The MAC is recomputed over the same span pack uses, reply bytes between the first 11 and
		// the last 8, and compared with the first 8 bytes of field 64.
		System.arraycopy(rsp, 11, data, 0, data.length);
		
		// 取出 MAC 域
		buff = iso8583.getField("64");

		// 检验 MAC
		byte[] mac = listener.onCalcMac(data);
		if (!CommonUtils.cmpByteArray(buff, 0, mac, 0, 8)) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);
		}

		return rspTransComm;
	} 
}
