/*
 * Builds the 0800 network-management request that downloads card BIN data, and reads the 0810
 * reply. pack fills the header, terminal id, merchant id, field 60 and the outgoing field 62 from
 * a TransComm and keeps that request. unpack decodes the reply into a new TransComm and returns
 * early on any response code other than "00". Otherwise it checks the message type, terminal id
 * and merchant id against the stored request, so pack must run first. No MAC is added or checked.
 */
package com.pax.allinpay.trans.cardbindownload;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.pack.PackagerException;
import com.pax.commonlib.convert.Convert;
import com.pax.util.iso8583.Iso8583;

/**
 * 卡BIN下载报文打包和解包类
 *
 */

public class CardBinDownLoadPack extends IPackager<TransComm, byte[]> {
	private static final String MSG_ID_REQ = "0800";

	private static final String MSG_ID_RSP = "0810";

	private static final String NET_MANAGE_CODE = "394";
	private static final String FUNC_CODE = "00";

	private TransComm transComm;

	private Context context;

	public CardBinDownLoadPack(Context context, TransCommListener listener)
	{
		this.context = context;
	}

	@Override
	public byte[] pack(TransComm trComm) throws PackagerException {
		transComm = trComm;
		try {
			Iso8583 iso8583 = new Iso8583(context);
			iso8583.resetAll();
			iso8583.resetValue();
			iso8583.loadTemplate(IPackager.getTempleteStream());

			// 包头
			String pHeader = String.valueOf(transComm.getDataValue(26))
					+ transComm.getDataValue(27);
			iso8583.setFieldValue("h", pHeader);
			// 消息类型
			iso8583.setFieldValue("m", MSG_ID_REQ);

			/// 41: 受卡机终端标识码
			iso8583.setFieldValue("41", transComm.getDataValue(12));

			/// 42: 受卡方标识码
			iso8583.setFieldValue("42", transComm.getDataValue(13));

			/// 60: 交易类型码 + 批次号 + 网络管理信息码
			String f60 = FUNC_CODE;
			// With batch "000123", field 60 becomes "00" + "000123" + "394" = "00000123394".
			f60 += transComm.getLogValue(11);
			f60 += NET_MANAGE_CODE;
			iso8583.setFieldValue("60", f60);

			/// 62: 卡BIN下载数据
			iso8583.setFieldValue("62", transComm.getDataValue(32));

			// Any failure while building, including a NullPointerException from missing data, is
			// reported as PACKAGER_ERR_PACK.
			return iso8583.pack();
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

		// A reply with any code other than "00" keeps only its header and code; the checks below
		// are skipped.
		if (!new String(buff).equals("00")) {

			return rspTransComm;
		}

		// 消息类型须为应答类型,否则丢弃该报文
		buff = iso8583.getField("m");
		if (buff == null || !new String(buff).equals(MSG_ID_RSP)) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);
		}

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

		// 交易本地时间 12: HHMMSS
		buff = iso8583.getField("12");
		if (buff != null) {
			rspTransComm.putLogValue(14, new String(buff));
		}

		// 交易本地日期 13: MMDD
		buff = iso8583.getField("13");
		if (buff != null) {
			rspTransComm.putLogValue(15, new String(buff));
		}

		// 60: 批次号
		buff = iso8583.getField("60");
		if (buff != null) {
			// The reply's field 60 is stored as raw text. When it holds at least 8 bytes,
			// characters 2 to 7 are taken as the batch number, so "00000124394" gives "000124".
			rspTransComm.putDataValue(31, new String(buff));
			if (buff.length >= 8) {
				rspTransComm.putLogValue(11,
						new String(buff, 2, 6));
			}
		}

		buff = iso8583.getField("62");
		if (buff != null) {
			// The returned BIN data is converted from BCD to a digit string and stored in data
			// value 32, the same slot pack reads field 62 from.
			rspTransComm.putDataValue(32, Convert.bcd2Str(buff));
		}

		return rspTransComm;
	}
}
