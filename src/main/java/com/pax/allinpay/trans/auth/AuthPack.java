/*
 * Builds an ISO 8583 request with message type 0100 from a TransComm and decodes the 0110 reply
 * into a new TransComm. pack saves the request in the transComm field and unpack checks the reply
 * against it, so pack must run first on the same instance. Both directions load the allinpay.xml
 * template into a fresh Iso8583, and both get the field 64 MAC from the listener's onCalcMac.
 */
package com.pax.allinpay.trans.auth;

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

class AuthPack extends IPackager<TransComm, byte[]> {
	private Context context;
	private static final String MSG_ID_REQ = "0100"; 
	private static final String MSG_ID_RSP = "0110";
	/**
	 * These codes are package-visible so that AuthReversePack sends the same codes in its own
	 * message.
	 */
	static final String PROC_CODE = "030000";
	static final String SERVICE_CODE = "06";
	static final String FUNC_CODE = "10";
	static final String NET_MANAGE_CODE = "000";
	private TransComm transComm;//保存请求数据，打包时用其中部分字段，解包后填充响应数据后返回
	private TransCommListener listener;

	public AuthPack(Context context,TransCommListener listener) {
		this.context = context;
		this.listener = listener;
	}
	/**
	 * 报文打包
	 */
	@Override
	public byte[] pack(TransComm trComm) throws PackagerException{
		this.transComm = trComm;
		
		try {
			String temp = "";
			String enterMode = "";
			String PIN = "";
			int len = 0;
			
			Iso8583 iso8583 = new Iso8583(context);
			iso8583.resetAll();
			iso8583.resetValue();
			iso8583.loadTemplate(getTempleteStream());
			
			// 报文头
			String pHeader = transComm.getDataValue(26)
					+ transComm.getDataValue(27);
			// The header is data values 26 and 27 joined; unpack splits the reply header back
			// apart at character 10.
			iso8583.setFieldValue("h", pHeader);
			
			// 消息类型
			iso8583.setFieldValue("m", MSG_ID_REQ);
			
			// 输入方式
			enterMode = transComm.getLogValue(19);
			// Any other entry mode is rejected with PACKAGER_ERR_ENTER_MODE. A null log value 19
			// fails inside equals and surfaces as PACKAGER_ERR_PACK.
			if(!enterMode.equals("01") && !enterMode.equals("02") &&
					!enterMode.equals("05") && !enterMode.equals("07")){
						throw new PackagerException(PackagerException.PACKAGER_ERR_ENTER_MODE);
			}
			// 主账号
			temp = transComm.getLogValue(13);
			if(temp != null && temp.length() > 0){
				// With entry mode 02 the account number is left out even when it is present.
				if(!enterMode.equals("02"))
					iso8583.setFieldValue("2", Utils.encryptData(temp, false, listener));//输入方式为02时不填2域
			}
			
			// 交易处理码
			iso8583.setFieldValue("3", PROC_CODE);
			// The code is also written back into the request so the caller can see which code was
			// sent.
			transComm.putDataValue(3, PROC_CODE);
			
			// 交易金额
			temp = transComm.getLogValue(5);
			// The amount text must parse as a long, otherwise PACKAGER_ERR_AMOUNT is thrown (null
			// included). The text is sent unchanged, leading zeros included.
			try{ 
				 Long.parseLong(temp); 
			} 
			catch(Exception e){
				e.printStackTrace();
				throw new PackagerException(PackagerException.PACKAGER_ERR_AMOUNT);
			} 
			iso8583.setFieldValue("4", temp);
			
			//系统跟踪号
			iso8583.setFieldValue("11", transComm.getLogValue(9));
			
			//有效期
			temp = transComm.getLogValue(18);
			// The expiry date is sent only when it is exactly 4 characters long.
			if(temp != null && temp.length() == 4){
				iso8583.setFieldValue("14", temp);
			}
			
			//服务点输入方式码
			PIN = transComm.getDataValue(7);
			// Field 22 is the entry mode plus one digit: "05" with a PIN gives "051", and without
			// one gives "052".
			if(PIN != null && PIN.length() > 0)
				enterMode += "1";//具备输密条件
			else//不具备输密条件
				enterMode += "2";
			iso8583.setFieldValue("22", enterMode);
			
			// IC卡相关数据  
			temp = transComm.getEmvValue(3);
			if(temp != null && temp.length() > 0)
				iso8583.setFieldValue("23", temp);
			
			// 服务点条件码
			iso8583.setFieldValue("25", SERVICE_CODE);
			
			// 服务点PIN获取码
			if(PIN != null && PIN.length() > 0){
				iso8583.setFieldValue("26", "12");
			}
			
			// 2磁道数据
			temp = transComm.getLogValue(36);
			if(temp != null && temp.length() > 0)
				iso8583.setFieldValue("35", Utils.encryptData(temp, false, listener));
			
			// 3磁道数据
			temp = transComm.getLogValue(37);
			if(temp != null && temp.length() > 0)
				iso8583.setFieldValue("36", Utils.encryptData(temp, true, listener));
			
			// 受卡机终端标识码
			iso8583.setFieldValue("41", transComm.getDataValue(12));
			
			// 受卡方标识码
			iso8583.setFieldValue("42", transComm.getDataValue(13));
			
			// 交易货币代码
			iso8583.setFieldValue("49", "156");
			
			// PIN 密码
			if(PIN != null && PIN.length() > 0)
			{
				// The PIN hex text is converted to BCD bytes, and field 53 is sent only together
				// with it.
				iso8583.setFieldValue("52", Convert.str2Bcd(PIN));
				iso8583.setFieldValue("53", "2600000000000000");
			}
			
			temp = transComm.getEmvValue(4);
			if(temp != null && temp.length() > 0)
				iso8583.setFieldValue("55", Convert.str2Bcd(temp));
			
			//自定义域
			temp = transComm.getDataValue(39);
			if(temp != null && temp.length() > 0)
				iso8583.setFieldValue("59", Convert.str2Bcd(temp));
			
			//终端自定义域
			String f60 = FUNC_CODE;
			// Field 60 joins FUNC_CODE, log value 11, NET_MANAGE_CODE, "600000", and then data
			// value 35 or "00". For example, log value 11 "000123" with no data value 35 gives
			// "1000012300060000000". The result is also stored as data value 31.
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
			
			// Eight zero bytes reserve the MAC slot, so the packed length already includes it.
			iso8583.setFieldValue("64", new byte[8]);
			
			byte[] packData = iso8583.pack();
			len = packData.length;
			
			//计算mac
			byte[] calMacBuf = new byte[len - 11 - 8];
			// The MAC input skips the first 11 and last 8 bytes. A 100-byte message gives 81 bytes
			// from offset 11, and the MAC lands in bytes 92 to 99. With fewer than 19 bytes the
			// array cannot be created and the result is PACKAGER_ERR_PACK.
			System.arraycopy(packData, 11, calMacBuf, 0,  len - 11 - 8);
			byte[] mac = this.listener.onCalcMac(calMacBuf);
			
			if(mac == null){
				throw new PackagerException(PackagerException.PACKAGER_ERR_CALCMAC);
			}
			// Only 8 MAC bytes are copied; a shorter MAC throws and becomes PACKAGER_ERR_PACK.
			System.arraycopy(mac, 0, packData, len - 8, 8);
			return packData;
		} catch (PackagerException e) {
			// A PackagerException passes through unchanged; any other failure becomes
			// PACKAGER_ERR_PACK.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new PackagerException(PackagerException.PACKAGER_ERR_PACK);
		}
	}
	
	/**
	 * 报文解包
	 */
	@Override
	public TransComm unpack(byte[] rsp) throws PackagerException {
		
		// Template or decoding failures become PACKAGER_ERR_UNPACK; the later checks throw their
		// own codes.
		Iso8583 iso8583 = new Iso8583(context);
		iso8583.resetAll();
		iso8583.resetValue();//重置上次保存的值
		try {
			iso8583.loadTemplate(getTempleteStream());//加载模板
			iso8583.unpack(rsp);							//解包
		} catch (Exception e) {
			e.printStackTrace();
			throw new PackagerException(PackagerException.PACKAGER_ERR_UNPACK);
		}
		TransComm rspTransComm = new TransComm();
		
		byte[] buff;
		//报文头
		byte[] header = iso8583.getField("h");
		// The header needs at least 10 characters: the first 10 go to data value 26 and the rest
		// to 27.
		rspTransComm.putDataValue(26,
				new String(header).substring(0,10));
		rspTransComm.putDataValue(27, 
				new String(header).substring(10));
		//响应码
		buff = iso8583.getField("39");
		if(buff == null)
			throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
		rspTransComm.setRetCode(new String(buff));
		
		// A reply whose code is not "00" returns only the header and the response code, with no
		// echo or MAC checks.
		if(!(new String(buff)).equals("00")){
			return rspTransComm;
		}
		
			//0	Message Type
			buff = iso8583.getField("m");
			if(buff == null || (!(new String(buff)).equals(MSG_ID_RSP)))
			{
				throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);
			}
			
			//4	交易金额	
			buff = iso8583.getField("4");
			// Amounts are compared as numbers, so "000000001000" matches "1000". Non-numeric text
			// throws an uncaught NumberFormatException.
			if(buff == null || (Long.parseLong(new String(buff))) != Long.parseLong(transComm.getLogValue(5))){
				throw new PackagerException(PackagerException.PACKAGER_ERR_TRANS_AMT);
			}
			rspTransComm.putLogValue(5, new String(buff));
			
			// 	系统跟踪号	
			buff = iso8583.getField("11");
			// The trace number, terminal id and merchant id must each match the request text
			// exactly.
			if(buff == null || (!(new String(buff)).equals(transComm.getLogValue(9)))){
				throw new PackagerException(PackagerException.PACKAGER_ERR_TRANCE_NO);
			}
			rspTransComm.putLogValue(9, new String(buff));
			
			// 	受卡机终端标识码	41	ans . . . 8
			buff = iso8583.getField("41");
			if(buff == null || (!(new String(buff)).equals(transComm.getDataValue(12)))){
				throw new PackagerException(PackagerException.PACKAGER_ERR_POS_ID);
			}
			
			// 	受卡方标识码	42	ans . . .15
			buff = iso8583.getField("42");
			if(buff == null || (!(new String(buff)).equals(transComm.getDataValue(13)))){
				throw new PackagerException(PackagerException.PACKAGER_ERR_MERCH_NO);
			}
			
			// 	受卡方所在地时间	12
			buff = iso8583.getField("12");
			// Optional fields are copied only when present: 12 to log 14, 13 to 15, 14 to 18, 15
			// to 17, 37 to 20 and 38 to 22.
			if(buff != null)
				rspTransComm.putLogValue(14, new String(buff));
			
			// 	受卡方所在地日期	13
			buff = iso8583.getField("13");
			if(buff != null)
				rspTransComm.putLogValue(15, new String(buff));
			
			// 	 	有效期	14		n		4
			buff = iso8583.getField("14");
			if(buff != null)
				rspTransComm.putLogValue(18,new String(buff));
			
			//15域
			buff = iso8583.getField("15");
			if(buff != null)
				rspTransComm.putLogValue(17, new String(buff));
			
			//32域
			buff = iso8583.getField("32");
			if(buff != null){
				//去除右边空格
				rspTransComm.putLogValue(32, new String(buff).trim());
			}
			
			//系统参考号
			buff = iso8583.getField("37");
			if(buff != null)
				rspTransComm.putLogValue(20, new String(buff));
			
			//授权码
			buff = iso8583.getField("38");
			if(buff != null)
				rspTransComm.putLogValue(22, new String(buff));
			
			//附加响应数据
			buff = iso8583.getField("44");
			// Only the first 11 characters are kept, trimmed, and only when the field holds at
			// least 11 bytes.
			if(buff != null && buff.length >= 11)
				rspTransComm.putLogValue(31, new String(buff).substring(0, 11).trim());
			
			//IC
			buff = iso8583.getField("55");
			if(buff != null && buff.length > 0)
				rspTransComm.putDataValue(24, Convert.bcd2Str(buff));
			
			//63域：前3字节，其余按GBK解码
			buff = iso8583.getField("63");
			// The first 3 bytes are decoded with the platform default charset. If GBK is
			// unsupported, only log value 54 is skipped.
			if(buff != null && buff.length >= 3){
				rspTransComm.putLogValue(34, new String(buff, 0, 3));
				byte[] temp = new byte[buff.length - 3];
				System.arraycopy(buff, 3, temp, 0, temp.length);
				try {
					rspTransComm.putLogValue(54, new String(temp,"GBK"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			// The MAC is checked last, over the same byte range as in pack, against the first 8
			// bytes of field 64. A mismatch throws PACKAGER_ERR_MAC, and the filled result is
			// discarded.
			byte[] data = new byte[rsp.length - 11 - 8];
			System.arraycopy(rsp, 11, data, 0, data.length);
			buff = iso8583.getField("64");
			byte[]rspmac = listener.onCalcMac(data);
			if(!(CommonUtils.cmpByteArray(buff, 0, rspmac, 0, 8))){
				throw new PackagerException(PackagerException.PACKAGER_ERR_MAC);
			}
		return rspTransComm;
	}
}
