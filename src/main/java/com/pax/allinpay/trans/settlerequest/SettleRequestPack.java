/*
 * Builds the 0500 settlement request as an ISO 8583 message and checks its 0510 reply. pack keeps
 * the caller's TransComm in a field and fills in the header, trace, terminal and merchant numbers,
 * the totals from settleTotal, the currency, field 60 and field 63, then returns the packed bytes.
 * unpack checks the reply against that same kept object and writes the reply's values back into
 * it, so pack must run before unpack on the same instance.
 */
package com.pax.allinpay.trans.settlerequest;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.pack.PackagerException;
import com.pax.util.iso8583.Iso8583;

class SettleRequestPack extends IPackager<TransComm, byte[]> {

	private static final String MSG_ID_REQ = "0500";
	private static final String MSG_ID_RSP = "0510";
	static final String NET_MANAGE_CODE = "201";
	static final String FUNC_CODE = "00";

	private Context context = null;
	/**
	 * Request set by pack and reused by unpack, both to compare the echoed fields and to receive
	 * the reply's values; it stays null until pack runs.
	 */
	private TransComm transComm;

	public SettleRequestPack(Context context) {
		this.context = context;
	}

	public SettleRequestPack(Context context, TransCommListener listener) {
		this.context = context;
	}

	/**
	 * 打包
	 */
	@Override
	public byte[] pack(TransComm trComm) throws PackagerException {

		transComm = trComm;

		// Any exception in here, including a NumberFormatException thrown from settleTotal, is
		// turned into a PackagerException with the pack error code.
		try {

			String temp = "";
			Iso8583 iso8583 = new Iso8583(context);
			iso8583.resetAll();
			iso8583.resetValue();
			iso8583.loadTemplate(IPackager.getTempleteStream());

			/* 打包报文头 */
			String pHeader = transComm.getDataValue(TransComm.DA_FIELD_26_MSG_HEAD_TPDU)
					+ transComm.getDataValue(TransComm.DA_FIELD_27_MSG_HEAD_HEAD_);
			// The header is the TPDU followed by the message head, joined without a separator.
			iso8583.setFieldValue("h", pHeader);

			/* 打包消息类型 */
			iso8583.setFieldValue("m", MSG_ID_REQ);

			/* 打包系统流水号 */
			iso8583.setFieldValue("11", transComm.getLogValue(TransComm.LG_FIELD_09_TRACE_NO));

			/* 打包终端号 */
			iso8583.setFieldValue("41", transComm.getDataValue(TransComm.DA_FIELD_12_TML_ID));

			/* 打包商户号 */
			iso8583.setFieldValue("42", transComm.getDataValue(TransComm.DA_FIELD_13_MCHT_ID));

			/* 结算汇总数据 */
			temp = settleTotal();

			// Field 48 carries the two 31-character total blocks built by settleTotal, 62
			// characters in all.
			iso8583.setFieldValue("48", temp);

			/* 货币代码 */
			iso8583.setFieldValue("49", "156");

			/* 打包网络管理信息码 */
			String f60 = FUNC_CODE;
			// 批次号
			f60 += transComm.getLogValue(TransComm.LG_FIELD_11_BATCH_NO);
			// 调用功能码
			f60 += NET_MANAGE_CODE;
			// Field 60 is the function code, then the batch number, then code 201; for a batch of
			// 000123 it reads 00000123201.
			iso8583.setFieldValue("60", f60);

			temp = transComm.getDataValue(TransComm.DA_FIELD_10_OPER_POS_NO);
			// A missing or empty operator number falls back to 01.
			if (temp == null || temp.length() == 0) {
				temp = "01";
			}
			// Field 63 is the operator number followed by one space, so 01 becomes "01 ".
			String f63 = "" + temp + " ";
			iso8583.setFieldValue("63", f63);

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

		byte[] buff;

		/* 获取应答码 */
		buff = iso8583.getField("39");
		// A missing or empty response code sets no return code and lets checking continue. Any
		// code other than 00 returns at once, without checking the remaining fields.
		if (buff != null && buff.length > 0) {
			transComm.setRetCode(new String(buff));
			if (!new String(buff).equals("00")) {
				return transComm;
			}
		}

		/* 解析消息类型 */
		buff = iso8583.getField("m");
		// The reply must be 0510 and must echo the request's trace, terminal and merchant numbers.
		// Each mismatch throws its own error code.
		if (buff == null || !new String(buff).equals(MSG_ID_RSP)) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);
		}

		/* 解析系统流水号 */
		buff = iso8583.getField("11");
		if (buff == null || !new String(buff).equals(transComm.getLogValue(TransComm.LG_FIELD_09_TRACE_NO))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_TRANCE_NO);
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

		/* 解析本地交易时间 */
		buff = iso8583.getField("12");
		// Optional fields from here on are copied only when present. They are written into the
		// request object itself rather than into a new one.
		if (buff != null) {
			transComm.putLogValue(TransComm.LG_FIELD_14_TRANS_LOC_TIME, new String(buff));
		}

		/* 解析本地交易日期 */
		buff = iso8583.getField("13");
		if (buff != null) {
			transComm.putLogValue(TransComm.LG_FIELD_15_TRANS_LOC_DATE, new String(buff));
		}

		/* 解析结算日 */
		buff = iso8583.getField("14");
		if (buff != null) {
			transComm.putLogValue(TransComm.LG_FIELD_18_SETTLE_DATE, new String(buff));
		}

		buff = iso8583.getField("15");
		if (buff != null) {
			transComm.putLogValue(TransComm.LG_FIELD_17_RRN, new String(buff));
		}

		buff = iso8583.getField("32");
		if (buff != null) {
			// Field 32 is trimmed before it is stored; the other fields are kept as received.
			transComm.putLogValue(TransComm.LG_FIELD_32_SETTLE_TRACE_NO, new String(buff).trim());
		}

		/* 解析RRN */
		buff = iso8583.getField("37");
		if (buff != null) {
			transComm.putLogValue(TransComm.LG_FIELD_20_REF_NO, new String(buff));
		}

		/* 解析授权码 */
		buff = iso8583.getField("38");
		if (buff != null) {
			transComm.putLogValue(TransComm.LG_FIELD_22_AUTH_NO, new String(buff));
		}

		/**
		 * 解析 UNIONPAY REFERENCE DATA 银联返回数据字段
		 */
		buff = iso8583.getField("48");
		if (buff != null) {
			// Stores the reply's field 48 under the key that SettleUploadEndPack reads for its own
			// field 48.
			transComm.putDataValue(TransComm.DA_FIELD_30_REF_DATA, new String(buff));
		}

		return transComm;
	}

	/**
	 * 计算结算汇总
	 */
	private String settleTotal() {

		// Builds two blocks of 31 characters each: debit amount (12), debit count (3), credit
		// amount (12), credit count (3), then a fixed 0. Amounts are padded to 12 digits and
		// counts to 3, so 12345 gives 000000012345 and 7 gives 007.
		String buf = "";
		String ret;

		/* T0120 */
		/* 借方总金额 */
		ret = String.format("%012d", Long.parseLong(transComm.getTotalValue(TransComm.TL_INT_4_DEB_AMT)));
		// Totals are read as strings and parsed with Long.parseLong, so a null or non-numeric
		// total throws and pack fails. Format widths are minimums, so a longer number widens the
		// block.
		buf += ret;

		/* 借方总笔数 */
		ret = String.format("%03d", Long.parseLong(transComm.getTotalValue(TransComm.TL_INT_3_DEB_TXN)));
		buf += ret;

		/* 贷方总金额 */
		ret = String.format("%012d", Long.parseLong(transComm.getTotalValue(TransComm.TL_INT_2_CRE_AMT)));
		buf += ret;

		/* 贷方总笔数 */
		ret = String.format("%03d", Long.parseLong(transComm.getTotalValue(TransComm.TL_INT_1_CRE_TXN)));
		buf += ret;

		/* 固定为0 */
		buf += "0";

		/* T0121 */
		/* 借方总金额 */
		ret = String.format("%012d", Long.parseLong(transComm.getTotalValue(TransComm.TL_INT_8_FLO_DEB_AMT)));
		// The second block repeats the same layout using the FLO totals.
		buf += ret;

		/* 借方总笔数 */
		ret = String.format("%03d", Long.parseLong(transComm.getTotalValue(TransComm.TL_INT_7_FLO_DEB_TXN)));
		buf += ret;

		/* 贷方总金额 */
		ret = String.format("%012d", Long.parseLong(transComm.getTotalValue(TransComm.TL_INT_6_FLO_CRE_AMT)));
		buf += ret;

		/* 贷方总笔数 */
		ret = String.format("%03d", Long.parseLong(transComm.getTotalValue(TransComm.TL_INT_5_FLO_CRE_TXN)));
		buf += ret;

		/* 固定为0 */
		buf += "0";

		return buf;
	}
}
