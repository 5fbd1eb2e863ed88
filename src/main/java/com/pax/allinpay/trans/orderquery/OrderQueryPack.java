/*
 * Builds the ISO 8583 order-query request from a TransComm and parses and checks the response.
 * pack keeps the request it was given, and unpack checks the response's trace number, terminal ID
 * and merchant ID against it, so pack must run first on the same instance. Unlike a payment, the
 * request always sends a card-number field and a fixed entry mode, and it carries no amount. Both
 * directions exclude the first 11 bytes and the trailing 8-byte field 64 from the MAC computed by
 * listener.onCalcMac.
 */
package com.pax.allinpay.trans.orderquery;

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
 * 订单查询交易类，实现请求报文组包，应答报文解包
 * 
 */
class OrderQueryPack extends IPackager<TransComm, byte[]> {

	private Context context;
	private TransCommListener listener;
	private static final String MSG_ID_REQ 			= "0220"; // 请求消息类型
	private static final String MSG_ID_RSP 			= "0230"; // 应答消息类型
	static final String 		NET_MANAGE_CODE 	= "000"; // 网络管理信息码
	
	static final String 		SERVICE_CODE 		= "00"; 	// 服务点条件码
	static final String         PROC_CODE         	= "999999"; // 处理码
	static final String         FUNC_CODE         	= "01"; 	// 功能信息


	/**
	 * Request from the latest pack call; unpack validates the response against it, so it depends
	 * on pack having run first.
	 */
	private TransComm transComm;

	public OrderQueryPack(Context context, TransCommListener listener) {
		this.context = context;
		this.listener = listener;
	}


	@Override
	public byte[] pack(TransComm trComm) throws PackagerException {
		transComm = trComm;
		// A PackagerException raised inside keeps its code; every other failure is logged and
		// reported as PACKAGER_ERR_PACK.
		try {
			String temp  = "";
			String PIN  = "";
			int len = 0;

			Iso8583 iso8583 = new Iso8583(context);
			iso8583.resetAll();
			iso8583.resetValue();
			iso8583.loadTemplate(getTempleteStream());

			// The header is data values 26 and 27 concatenated; unpack splits the response header
			// at character 10 back into the same keys.
			String pHeader = transComm.getDataValue(26)+transComm.getDataValue(27);
			iso8583.setFieldValue("h", pHeader);
			iso8583.setFieldValue("m", MSG_ID_REQ);

			// 设置2域 主账号，无卡号时送全0
			temp = transComm.getLogValue(13);
			// Because of the fallback, field 2 is present in every request, encrypted either from
			// the card number or from a sixteen-digit zero placeholder.
			if (temp != null && temp.length() > 0 ) {
				iso8583.setFieldValue("2", Utils.encryptData(temp, false, listener));
			} else {
				iso8583.setFieldValue("2", Utils.encryptData("0000000000000000", false, listener));
			}

			// 设置3域 处理码
			iso8583.setFieldValue("3", PROC_CODE);
			// The processing code is also written into the caller's request under data key 3.
			transComm.putDataValue(3, PROC_CODE);

			// 设置11域 受卡方系统跟踪号
			iso8583.setFieldValue("11", transComm.getLogValue(9));

			// 设置14域	卡有效期 YYMM
			temp = transComm.getLogValue(18);
			// Only a four-character expiry is sent; any other length silently omits field 14.
			if(temp != null && temp.length() == 4){
				iso8583.setFieldValue("14", temp);
			}
			
			// 设置22域 服务点输入方式码
			iso8583.setFieldValue("22", "012");

			// 设置23域 卡序列号
			temp = transComm.getEmvValue(3);
			if(temp != null && temp.length() > 0){
				iso8583.setFieldValue("23", temp);
			}

			// 设置25域 服务点条件码
			iso8583.setFieldValue("25", SERVICE_CODE);

			// 设置26域 服务点PIN获取码 有密码时为12
			PIN = transComm.getDataValue(7);
			// A non-empty PIN decides fields 26, 52 and 53 together, while field 22 stays "012"
			// whether or not a PIN is present.
			if (PIN != null && PIN.length() > 0) {
				iso8583.setFieldValue("26", "12");
			}
			
			// 设置35域 2磁道数
			temp = transComm.getLogValue(36);
			if (temp != null && temp.length() > 0) {
				iso8583.setFieldValue("35", Utils.encryptData(temp, false, listener));
			}

			// 设置36域 3磁道数
			temp = transComm.getLogValue(37);
			if (temp != null && temp.length() > 0) {
				iso8583.setFieldValue("36", Utils.encryptData(temp, true, listener));
			}

			// 设置41域 受卡机终端标识码
			iso8583.setFieldValue("41", transComm.getDataValue(12));
			// 设置42域 受卡方标识码
			iso8583.setFieldValue("42", transComm.getDataValue(13));

			// 设置46域
			temp = transComm.getDataValue(28);
			if(temp != null && temp.length() > 0){
				iso8583.setFieldValue("46", temp);
			}

			// 设置47域
			temp = transComm.getDataValue(29);
			if(temp != null && temp.length() > 0){
				iso8583.setFieldValue("47", temp);
			}
			
			// 设置49域 交易货币代码
			iso8583.setFieldValue("49", "156");

			// 设置52域 个人标识码数据，53域 安全控制信息
			if (PIN != null && PIN.length() > 0) {
				// The PIN string is converted to BCD bytes, so it needs to be an even-length hex
				// string.
				iso8583.setFieldValue("52", Convert.str2Bcd(PIN));
				iso8583.setFieldValue("53", "2600000000000000");
			}
			
			// 设置55域 IC数据
			temp = transComm.getEmvValue(4);
			if (temp != null && temp.length() > 0) {
				iso8583.setFieldValue("55", Convert.str2Bcd(temp));
			}
			
			// 设置60域
			String f60 = FUNC_CODE;
			// Field 60 is FUNC_CODE, log value 11, NET_MANAGE_CODE, "60", "0000", then data value
			// 35 or "00". For example, log value 11 "000123" and no data value 35 give
			// "0100012300060000000".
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
			// The assembled field 60 is stored in the request under data key 31.
			transComm.putDataValue(31, f60);

			// 设置62域
			temp = transComm.getDataValue(32);
			if (temp != null && temp.length() > 0) {
				iso8583.setFieldValue("62", temp);
			}
			
			// 占位64域
			iso8583.setFieldValue("64", new byte[8]);

			// Field 64 was packed as 8 zero bytes so the output already has room for the MAC,
			// which is written over its last 8 bytes below.
			byte[] packData = iso8583.pack();
			len = packData.length;
			// The MAC input runs from byte 11 up to the 8 zero placeholder bytes, which it leaves out.
			byte[] calMacBuf = new byte[len - 11 - 8]; // 头11字节不参与MAC计算
			System.arraycopy(packData, 11, calMacBuf, 0, len - 11 - 8);

			// A null MAC from the listener aborts with PACKAGER_ERR_CALCMAC; one shorter than 8
			// bytes makes the copy throw and ends as PACKAGER_ERR_PACK.
			byte[] mac = listener.onCalcMac(calMacBuf);
			if ( mac == null ){
				throw new PackagerException(PackagerException.PACKAGER_ERR_CALCMAC);
			}
			System.arraycopy(mac, 0, packData, len - 8, 8);
			return packData;
		} catch (PackagerException e) {
			throw e;
		} catch ( Exception e){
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
			// Template loading and parsing failures are both reported as PACKAGER_ERR_UNPACK.
			iso8583.loadTemplate(getTempleteStream());
			iso8583.unpack(rsp);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PackagerException(PackagerException.PACKAGER_ERR_UNPACK);
		}

		TransComm rspTransComm = new TransComm();

		// 获取报文头h：前10位 + 其余部分
		byte[] header = iso8583.getField("h");
		// The first 10 header characters go to data key 26 and the remainder to key 27, matching
		// how pack joins them.
		rspTransComm.putDataValue(26, new String(header).substring(0, 10));
		rspTransComm.putDataValue(27, new String(header).substring(10));

		// 获取域39应答码
		byte[] buff = iso8583.getField("39");
		if (buff == null ) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
		}
		// The response code is stored first; any code other than "00" is returned immediately,
		// without message-type, field or MAC checks.
		rspTransComm.setRetCode(new String(buff));
		if (! new String(buff).equals("00"))
			return rspTransComm;
		
		// 获取消息类型m
		buff = iso8583.getField("m");
		if ( buff == null || ! new String(buff).equals(MSG_ID_RSP) ){
			throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);
		}
		
		// 获取域11 系统跟踪号
		buff = iso8583.getField("11");
		// The trace number must match the request's exactly as a string. There is no amount check,
		// since the request carries no field 4.
		if (buff == null
				|| !new String(buff).equals(transComm.getLogValue(9))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_TRANCE_NO);
		} else {
			rspTransComm.putLogValue(9, new String(buff));
		}

		// 获取域41 受卡机终端标识码 AN8
		buff = iso8583.getField("41");
		// Terminal and merchant IDs must equal the request's but are not copied into the result.
		if (buff == null
				|| !new String(buff).equals(transComm.getDataValue(12))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_POS_ID);
		}

		// 获取域42 受卡方标识码 AN15
		buff = iso8583.getField("42");
		if (buff == null
				|| !new String(buff).equals(transComm.getDataValue(13))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MERCH_NO);
		}

		// 获取域12 受卡机终端时间
		buff = iso8583.getField("12");
		// Each optional field is copied only when present in the response; absent fields leave
		// their keys unset.
		if (buff != null) {
			rspTransComm.putLogValue(14, new String(buff));
		}
		
		// 获取域13 受卡机终端日期
		buff = iso8583.getField("13");
		if (buff != null) {
			rspTransComm.putLogValue(15, new String(buff));
		}
        
		// 获取域14 卡有效期
		buff = iso8583.getField("14");
		if (buff != null) {
			rspTransComm.putLogValue(18, new String(buff));
		}		
		
		// 获取域15 清算日期
		buff = iso8583.getField("15");
		if (buff != null) {
			rspTransComm.putLogValue(17, new String(buff));
		}
		
		// 获取域32 受理方标识码 N.. 11
		buff = iso8583.getField("32");
		if (buff != null) {
			rspTransComm.putLogValue(32, new String(buff).trim());
		}

		// 获取域37 检索参考号
		buff = iso8583.getField("37");
		if (buff != null) {
			rspTransComm.putLogValue(20, new String(buff));
		}
		
		// 获取域38 授权号
		buff = iso8583.getField("38");
		if (buff != null) {
			rspTransComm.putLogValue(22, new String(buff));
		}
		
		// 获取域44 前11位
		buff = iso8583.getField("44");
		if (buff != null && buff.length >= 11) {
			rspTransComm.putLogValue(31, new String(buff).substring(0, 11).trim());
		}

		// 获取域46（GBK编码）
		buff = iso8583.getField("46");
		// Field 46 is decoded as GBK whenever present, even when empty; if GBK is unsupported the
		// error is only logged and key 28 stays unset.
		if (buff != null) {
			try {
				rspTransComm.putDataValue(28, new String(buff, "GBK"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// 获取域47
		buff = iso8583.getField("47");
		if (buff != null && buff.length > 0) {
			// Field 47 is stored as the BCD-to-string form of its raw bytes.
			rspTransComm.putDataValue(29, Convert.bcd2Str(buff));
		}

		// 获取域54：末12位为金额，第8位为标志
		buff = iso8583.getField("54");
		// Only values of at least 20 bytes are read. For a 20-character value, the characters at
		// indices 8 to 19 go to log key 8 and the one at index 7 to log key 7.
		if (buff != null && buff.length >= 20) {
			String temp = new String(buff);
			rspTransComm.putLogValue(8, temp.substring(temp.length() - 12, temp.length()));
			rspTransComm.putLogValue(7, temp.substring(7, 8));
		}
		
		// 获取域55 IC数据
		buff = iso8583.getField("55");
		if (buff != null && buff.length > 0) {
			rspTransComm.putDataValue(24, Convert.bcd2Str(buff));
		}

		// 获取域63：前3位 + 保留数据（GBK编码）
		buff = iso8583.getField("63");
		if (buff != null && buff.length >= 3) {
			// The first 3 characters of field 63 go to log key 34, and the bytes after them are
			// decoded as GBK into log key 54.
			rspTransComm.putLogValue(34, new String(buff).substring(0, 3));
			byte[] reserved = new byte[buff.length - 3];
			System.arraycopy(buff, 3, reserved, 0, reserved.length);
			try {
				rspTransComm.putLogValue(54, new String(reserved, "GBK"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}	
		
		// MAC数据验证（64域）
		if (rsp.length < 11 + 8) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);
		}
		byte[] data = new byte[rsp.length - 11 - 8]; // mac数据内没有头11字节和mac8字节
		System.arraycopy(rsp, 11, data, 0, data.length);
		buff = iso8583.getField("64");
		
		// The MAC is recomputed over the same span as in pack and must equal the first 8 bytes of
		// field 64; a missing field, a null or short MAC, or any mismatch gives PACKAGER_ERR_MAC.
		byte[] mac = listener.onCalcMac(data);
		if (buff == null || buff.length < 8 || mac == null || mac.length < 8
				|| ! CommonUtils.cmpByteArray(buff, 0, mac, 0, 8)) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);
		}

		return rspTransComm;
	}
}
