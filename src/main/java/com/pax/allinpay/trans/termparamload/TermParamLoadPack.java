/*
 * Builds the 0800 terminal parameter download messages and parses their 0810 replies. pack sends
 * the start form, with code 360 and field 62 when a download id is held. packEnd sets a flag and
 * calls pack to send the end form, with code 361 and no field 62. unpack returns a new TransComm
 * holding the reply's values, but checks the terminal and merchant numbers against the TransComm
 * kept by the last pack, so a pack call must come first.
 */
package com.pax.allinpay.trans.termparamload;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.pack.PackagerException;
import com.pax.commonlib.convert.Convert;
import com.pax.util.iso8583.Iso8583;

public class TermParamLoadPack extends IPackager<TransComm, byte[]> {

	private static final String MSG_ID_REQ = "0800";
	private static final String MSG_ID_RSP = "0810";
	private static final String FUNC_CODE = "00";
	private static final String NET_MANAGE_CODE_START = "360";
	private static final String NET_MANAGE_CODE_END = "361";

	private Context context = null;
	private TransComm transComm;

	public TermParamLoadPack(Context context) {
		this.context = context;
	}

	public TermParamLoadPack(Context context, TransCommListener listener) {
		this.context = context;
	}

	/**
	 * Only packEnd sets this and nothing here clears it, so any later pack on this instance also
	 * builds the end message.
	 */
	private boolean isLoadEnd = false;

	public byte[] packEnd(TransComm transComm) throws PackagerException {

		isLoadEnd = true;

		return pack(transComm);
	}

	/**
	 * 打包
	 */
	@Override
	public byte[] pack(TransComm trComm) throws PackagerException {

		transComm = trComm;

		try {

			String temp = "";
			Iso8583 iso8583 = new Iso8583(context);
			iso8583.resetAll();
			iso8583.resetValue();
			iso8583.loadTemplate(IPackager.getTempleteStream());

			/* 打包报文头 */
			String pHeader = transComm.getDataValue(TransComm.DA_FIELD_26_MSG_HEAD_TPDU)
					+ transComm.getDataValue(TransComm.DA_FIELD_27_MSG_HEAD_HEAD_);
			iso8583.setFieldValue("h", pHeader);

			/* 打包消息类型 */
			iso8583.setFieldValue("m", MSG_ID_REQ);

			/* 打包终端号 */
			iso8583.setFieldValue("41", transComm.getDataValue(TransComm.DA_FIELD_12_TML_ID));

			/* 打包商户号 */
			iso8583.setFieldValue("42", transComm.getDataValue(TransComm.DA_FIELD_13_MCHT_ID));

			/* 打包网络管理信息码 */
			String f60 = FUNC_CODE;
			// 批次号
			f60 += transComm.getLogValue(TransComm.LG_FIELD_11_BATCH_NO);
			// 调用功能码
			if (!isLoadEnd) {
				f60 += NET_MANAGE_CODE_START;
			} else {
				f60 += NET_MANAGE_CODE_END;
			}

			f60 += temp;
			// Field 60 is the function code, the batch number, and 360 or 361; with batch 000123
			// the start form reads 00000123360.
			iso8583.setFieldValue("60", f60);

			/* 保留私有 */
			if (!isLoadEnd) {
				temp = transComm.getDataValue(TransComm.DA_FIELD_32_PARMDOWNLOAD_PID);
				// The download id is sent as BCD only when it is non-empty, and only in the start
				// form.
				if (temp != null && temp.length() > 0) {
					iso8583.setFieldValue("62", Convert.str2Bcd(temp));
				}
			}

			byte[] packData = iso8583.pack();

			return packData;

		} catch (Exception e) {
			e.printStackTrace();

			throw new PackagerException(PackagerException.PACKAGER_ERR_PACK);
		}
	}

	/**
	 * 解包
	 */
	@Override
	public TransComm unpack(byte[] rsp) throws PackagerException {

		/* 构造解包器 */
		Iso8583 iso8583 = new Iso8583(context);
		iso8583.resetAll();
		iso8583.resetValue();

		/* 解包数据 */
		try {
			iso8583.loadTemplate(IPackager.getTempleteStream());
			iso8583.unpack(rsp);
		} catch (Exception e) {
			e.printStackTrace();
			throw new PackagerException(PackagerException.PACKAGER_ERR_UNPACK);
		}

		// Reply values go into a new object, so the request passed to pack is left unchanged.
		TransComm rspTransComm = new TransComm();
		byte[] buff;

		/* 获取应答码 */
		buff = iso8583.getField("39");
		// A missing response code here is an error, whereas the two settlement replies skip it and
		// keep checking.
		if (buff == null) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
		}

		rspTransComm.setRetCode(new String(buff));

		/* 如果返回码不等于00请直接返回 */
		if (!new String(buff).equals("00")) {
			return rspTransComm;
		}

		/* 解析消息类型 */
		buff = iso8583.getField("m");
		// The message type, terminal and merchant are checked only after a 00 code; this reply has
		// no trace number check.
		if (buff == null || !new String(buff).equals(MSG_ID_RSP)) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);
		}

		/* 解析终端号 */
		buff = iso8583.getField("41");
		if (buff == null || !new String(buff).equals(transComm.getDataValue(TransComm.DA_FIELD_12_TML_ID))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_POS_ID);
		}

		/* 解析商户号 */
		buff = iso8583.getField("42");
		if (buff == null || !new String(buff).equals(transComm.getDataValue(TransComm.DA_FIELD_13_MCHT_ID))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MERCH_NO);
		}

		buff = iso8583.getField("12");
		if (buff != null) {
			rspTransComm.putLogValue(TransComm.LG_FIELD_14_TRANS_LOC_TIME, new String(buff));
		}

		buff = iso8583.getField("13");
		if (buff != null) {
			rspTransComm.putLogValue(TransComm.LG_FIELD_15_TRANS_LOC_DATE, new String(buff));
		}

		/* 服务点接收主机未做控制的用于通信报文或自定义数据报文下载的下传参数标识 */
		buff = iso8583.getField("44");
		// Keeps only the first 11 characters, trimmed, and only when the field holds at least 11
		// bytes; a shorter field is ignored.
		if (buff != null && buff.length >= 11) {
			rspTransComm.putLogValue(TransComm.LG_FIELD_31_REV_ID, new String(buff).substring(0, 11).trim());
		}

		/* 保留私有 */
		buff = iso8583.getField("62");
		if (buff != null) {
			// The id is converted back from BCD and stored under the same key that pack reads for
			// field 62.
			rspTransComm.putDataValue(TransComm.DA_FIELD_32_PARMDOWNLOAD_PID, Convert.bcd2Str(buff));
		}

		return rspTransComm;
	}
}
