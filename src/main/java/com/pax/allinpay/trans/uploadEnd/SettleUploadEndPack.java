/*
 * Builds the 0320 upload-end message of a settlement and checks its 0330 reply. pack keeps the
 * caller's TransComm and sends the header, the trace, terminal and merchant numbers, the reference
 * data as field 48, and field 60 ending in code 207. unpack checks the reply against that kept
 * request and copies the reply's fields into a new TransComm, so pack must run on the instance
 * before unpack.
 */
package com.pax.allinpay.trans.uploadEnd;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.pack.PackagerException;
import com.pax.util.iso8583.Iso8583;

class SettleUploadEndPack extends IPackager<TransComm, byte[]> {

	private static final String MSG_ID_REQ = "0320";
	private static final String MSG_ID_RSP = "0330";
	private static final String NET_MANAGE_CODE = "207";
	private static final String FUNC_CODE = "00";

	private Context context = null;
	/**
	 * Request kept by pack; unpack reads it only for comparison and never writes to it.
	 */
	private TransComm transComm;

	public SettleUploadEndPack(Context context) {
		this.context = context;
	}

	public SettleUploadEndPack(Context context, TransCommListener listener) {
		this.context = context;
	}

	/**
	 * 打包
	 */
	@Override
	public byte[] pack(TransComm trComm) throws PackagerException {

		transComm = trComm;

		try {

			Iso8583 iso8583 = new Iso8583(context);
			iso8583.resetAll();
			iso8583.resetValue();
			iso8583.loadTemplate(IPackager.getTempleteStream());

			/* 打包报文头 */
			String pHeader = transComm.getDataValue(TransComm.DA_FIELD_26_MSG_HEAD_TPDU)
					+ transComm.getDataValue(TransComm.DA_FIELD_27_MSG_HEAD_HEAD_);
			// The header is the TPDU followed by the message head, concatenated.
			iso8583.setFieldValue("h", pHeader);

			/* 打包消息类型 */
			iso8583.setFieldValue("m", MSG_ID_REQ);

			/* 打包系统流水号 */
			iso8583.setFieldValue("11", transComm.getLogValue(TransComm.LG_FIELD_09_TRACE_NO));

			/* 打包终端号 */
			iso8583.setFieldValue("41", transComm.getDataValue(TransComm.DA_FIELD_12_TML_ID));

			/* 打包商户号 */
			iso8583.setFieldValue("42", transComm.getDataValue(TransComm.DA_FIELD_13_MCHT_ID));

			/* 数据保留 */

			String field48 = transComm.getDataValue(TransComm.DA_FIELD_30_REF_DATA);

			// Field 48 reads the key that SettleRequestPack.unpack fills from the settlement
			// reply's field 48.
			iso8583.setFieldValue("48", field48);

			/* 打包网络管理信息码 */
			String f60 = FUNC_CODE;
			// 批次号
			f60 += transComm.getLogValue(TransComm.LG_FIELD_11_BATCH_NO);
			// 调用功能码
			f60 += NET_MANAGE_CODE;
			// Field 60 is 00, then the batch number, then 207; batch 000123 gives 00000123207.
			iso8583.setFieldValue("60", f60);

			byte[] packData = iso8583.pack();

			return packData;

		} catch (Exception e) {
			// Any failure while packing prints the trace and becomes a PackagerException with the
			// pack error code.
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
			// Failures in loading the template or parsing the reply become a PackagerException
			// with the unpack error code.
			throw new PackagerException(PackagerException.PACKAGER_ERR_UNPACK);
		}

		TransComm rspTransComm = new TransComm();
		byte[] buff;

		/* 获取应答码 */
		buff = iso8583.getField("39");
		// With a missing or empty response code, no return code is set and checking continues. A
		// code other than 00 returns right away, with only the return code filled in.
		if (buff != null && buff.length > 0) {
			rspTransComm.setRetCode(new String(buff));
			if (!new String(buff).equals("00")) {
				return rspTransComm;
			}
		}

		/* 解析消息类型 */
		buff = iso8583.getField("m");
		if (buff == null || !new String(buff).equals(MSG_ID_RSP)) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);
		}

		/* 解析系统流水号 */
		buff = iso8583.getField("11");
		// The trace, terminal and merchant numbers must match the request, or a distinct error is
		// thrown for each.
		if (buff == null || !new String(buff).equals(transComm.getLogValue(TransComm.LG_FIELD_09_TRACE_NO))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_TRANCE_NO);
		}

		// The matched trace number is the only checked value copied into the reply object.
		rspTransComm.putLogValue(TransComm.LG_FIELD_09_TRACE_NO, new String(buff));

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

		/* 解析本地交易时间 */
		buff = iso8583.getField("12");
		// The remaining fields are optional and are copied only when present.
		if (buff != null) {
			rspTransComm.putLogValue(TransComm.LG_FIELD_14_TRANS_LOC_TIME, new String(buff));
		}

		/* 解析本地交易日期 */
		buff = iso8583.getField("13");
		if (buff != null) {
			rspTransComm.putLogValue(TransComm.LG_FIELD_15_TRANS_LOC_DATE, new String(buff));
		}

		/* 解析结算日 */
		buff = iso8583.getField("14");
		if (buff != null) {
			rspTransComm.putLogValue(TransComm.LG_FIELD_18_SETTLE_DATE, new String(buff));
		}

		buff = iso8583.getField("15");
		if (buff != null) {
			rspTransComm.putLogValue(TransComm.LG_FIELD_17_RRN, new String(buff));
		}

		buff = iso8583.getField("32");
		if (buff != null) {
			// Field 32 is the only field trimmed before it is stored.
			rspTransComm.putLogValue(TransComm.LG_FIELD_32_SETTLE_TRACE_NO, new String(buff).trim());
		}

		/* 解析RRN */
		buff = iso8583.getField("37");
		if (buff != null) {
			rspTransComm.putLogValue(TransComm.LG_FIELD_20_REF_NO, new String(buff));
		}

		/* 解析授权码 */
		buff = iso8583.getField("38");
		if (buff != null) {
			rspTransComm.putLogValue(TransComm.LG_FIELD_22_AUTH_NO, new String(buff));
		}

		/**
		 * 解析 UNIONPAY REFERENCE DATA 银联返回数据字段
		 */
		buff = iso8583.getField("48");
		if (buff != null) {
			rspTransComm.putDataValue(TransComm.DA_FIELD_30_REF_DATA, new String(buff));
		}

		return rspTransComm;
	}
}
