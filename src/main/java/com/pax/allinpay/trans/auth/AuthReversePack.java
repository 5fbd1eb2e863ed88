/*
 * Builds a message of type 0400 that reuses AuthPack's processing, service, function and network
 * codes and adds fields 38 and 39 taken from the request. Unlike AuthPack, it does not check the
 * entry mode, always sends the account number when present, and writes nothing back while packing.
 * unpack reads only field 39 and stores it in the saved request, so pack must run first.
 */
package com.pax.allinpay.trans.auth;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.pack.PackagerException;
import com.pax.allinpay.trans.utils.Utils;
import com.pax.commonlib.convert.Convert;
import com.pax.util.iso8583.Iso8583;

class AuthReversePack extends IPackager<TransComm, byte[]> {
	private Context context;
	private static final String MSG_ID_REQ = "0400"; 
	/**
	 * unpack updates and returns this same object instead of building a new one.
	 */
	private TransComm transComm;//保存请求数据，打包时用其中部分字段，解包后填充响应数据后返回
	private TransCommListener listener;
	
	public AuthReversePack(Context context,TransCommListener listener) {
		this.context = context;
		this.listener=listener;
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
			iso8583.loadTemplate(IPackager.getTempleteStream());
			
			// 报文头
			String pHeader = transComm.getDataValue(26)
					+ transComm.getDataValue(27);
			iso8583.setFieldValue("h", pHeader);
			
			// 消息类型
			iso8583.setFieldValue("m", MSG_ID_REQ);
			
			// The entry mode is taken as-is, with no check against the allowed modes.
			enterMode = transComm.getLogValue(19);
			// 主账号
			temp = transComm.getLogValue(13);
			if(temp != null && temp.length() > 0){
				iso8583.setFieldValue("2", Utils.encryptData(temp, false, listener));
			}
			
			// 交易处理码
			iso8583.setFieldValue("3", AuthPack.PROC_CODE);
			
			// 交易金额
			temp = transComm.getLogValue(5);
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
			if(temp != null && temp.length() == 4){
				iso8583.setFieldValue("14", temp);
			}
			
			//服务点输入方式码
			PIN = transComm.getDataValue(7);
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
			iso8583.setFieldValue("25", AuthPack.SERVICE_CODE);
			 
			//授权标识应答码
			temp = transComm.getLogValue(23);
			// Field 38 is sent only when log value 23 is non-empty.
			if(temp != null && temp.length() > 0)
				iso8583.setFieldValue("38", temp);
			
			//应答码
			temp = transComm.getRetCode();
			// Field 39 always carries the request's current response code.
			iso8583.setFieldValue("39", temp);
			// 受卡机终端标识码
			iso8583.setFieldValue("41", transComm.getDataValue(12));
			
			// 受卡方标识码
			iso8583.setFieldValue("42", transComm.getDataValue(13));
			
			// 交易货币代码
			iso8583.setFieldValue("49", "156");
			
			// Here field 55 comes from data value 23, not from the EMV values.
			temp = transComm.getDataValue(23);
			if(temp != null && temp.length() > 0)
				iso8583.setFieldValue("55", Convert.str2Bcd(temp));
			
			//终端自定义域
			String f60 = AuthPack.FUNC_CODE;
			// Uses the same field 60 layout as AuthPack, but the result is not stored in the
			// request.
			f60 += transComm.getLogValue(11);
			f60 += AuthPack.NET_MANAGE_CODE;
			temp = "60";
			temp += "0000";
			String f60_7 = transComm.getDataValue(35);
			if (f60_7 != null && f60_7.length() > 0)
				temp += f60_7;
			else
				temp += "00";
			f60 += temp;
			iso8583.setFieldValue("60", f60);
			
			iso8583.setFieldValue("64", new byte[8]);
			
			byte[] packData = iso8583.pack();
			len = packData.length;
			
			//计算mac
			byte[] calMacBuf = new byte[len - 11 - 8];
			// The MAC covers the packed bytes minus the first 11 and the last 8 and is written
			// into the final 8. Fewer than 19 bytes, or a MAC shorter than 8, ends as
			// PACKAGER_ERR_PACK.
			System.arraycopy(packData, 11, calMacBuf, 0,  len - 11 - 8);
			byte[] mac = listener.onCalcMac(calMacBuf);
			
			if(mac == null){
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
	 * 报文解包
	 */
	@Override
	public TransComm unpack(byte[] rsp) throws PackagerException {
		
		// Template or decoding failures become PACKAGER_ERR_UNPACK.
		Iso8583 iso8583 = new Iso8583(context);
		iso8583.resetAll();
		iso8583.resetValue();//重置上次保存的值
		try {
			iso8583.loadTemplate(IPackager.getTempleteStream());//加载模板
			iso8583.unpack(rsp);							//解包
		} catch (Exception e) {
			e.printStackTrace();
			throw new PackagerException(PackagerException.PACKAGER_ERR_UNPACK);
		}
		byte[] buff;
		//响应码
		buff = iso8583.getField("39");
		if(buff == null)
			throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
		transComm.setRetCode(new String(buff));
		return transComm;
	}
}
