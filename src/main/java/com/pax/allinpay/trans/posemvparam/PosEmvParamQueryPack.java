/*
 * Builds and parses the 0820/0830 exchange that sends terminal state information to the host and
 * takes back field 62 data. pack copies the header, terminal and merchant IDs, field 60 and the
 * state info from data slot 32 into an ISO 8583 message. unpack validates the reply against the
 * request pack saved, then copies time, date, host name and field 62 into a new TransComm. pack
 * must therefore run before unpack on the same instance.
 */
package com.pax.allinpay.trans.posemvparam;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.pack.PackagerException;
import com.pax.commonlib.convert.Convert;
import com.pax.util.iso8583.Iso8583;

public class PosEmvParamQueryPack extends IPackager<TransComm, byte[]> {
	// Message Type
	private static final String MSG_ID_REQ = "0820";
	private static final String MSG_ID_RSP = "0830";
	static final String FUNC_CODE = "00";	 		
	private Context context;
	public PosEmvParamQueryPack(Context context, TransCommListener listener) {
		this.context = context;
	}

	/**
	 * The initial value is replaced from data slot 32 on every pack call, before it is sent.
	 */
	private String termStateInfo = "100";
	private TransComm transComm;

	@Override
	public byte[] pack(TransComm trComm) throws PackagerException {
		transComm = trComm;
		termStateInfo = transComm.getDataValue(32);
		try {

			String temp = "";
			Iso8583 iso8583 = new Iso8583(context);
			iso8583.resetAll();
			iso8583.resetValue();
			iso8583.loadTemplate(getTempleteStream());

			// Header
			String pHeader = 
				transComm.getDataValue(26) + 
				transComm.getDataValue(27);
			iso8583.setFieldValue("h", pHeader);

			// Message Type
			iso8583.setFieldValue("m", MSG_ID_REQ);
			// Terminal ID
			iso8583.setFieldValue("41", transComm.getDataValue(12));
			// Merchant ID
			iso8583.setFieldValue("42", transComm.getDataValue(13));

			// Function Code
			String f60 = FUNC_CODE;
			// Batch Number
			f60 += transComm.getLogValue(11);
			// NET_MANAGE_CODE
			f60 += transComm.getDataValue(6);
			// 保留字段内容长度
			f60 += temp;
			iso8583.setFieldValue("60", f60);
			// Terminal state info
			iso8583.setFieldValue("62", termStateInfo);

			byte[] packData = iso8583.pack();
			return packData;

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
			iso8583.loadTemplate(getTempleteStream());
			iso8583.unpack(rsp);

		} catch (Exception e) {
			e.printStackTrace();
			throw new PackagerException(PackagerException.PACKAGER_ERR_UNPACK);
		}

		TransComm rspTransComm = new TransComm();
		byte[] buff = null;

		// Response Code
		buff = iso8583.getField("39");
		if (null == buff)
			throw new PackagerException(PackagerException.PACKAGER_ERR_BAG);
		rspTransComm.setRetCode(new String(buff));
		// Any code other than "00" returns early with only the return code, so a rejected reply is
		// never checked for matching IDs.
		if (!new String(buff).equals("00")) {
			return rspTransComm;
		}

		// Verify MESSAGE ID
		buff = iso8583.getField("m");
		if (null == buff || !(new String(buff).equals(MSG_ID_RSP)))
			throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);

		// Terminal ID
		buff = iso8583.getField("41");
		// Compares against the request kept by pack, so an echoed terminal ID that differs fails
		// the whole reply.
		if (null == buff || !(new String(buff).equals(transComm.getDataValue(12)))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_POS_ID);
		}
		// Merchant ID
		buff = iso8583.getField("42");
		if (null == buff || !(new String(buff).equals(transComm.getDataValue(13)))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MERCH_NO);
		}

		// Server Time
		buff = iso8583.getField("12");
		if (buff != null) {
			rspTransComm.putLogValue(14, new String(buff));
		}
		// Server Date
		buff = iso8583.getField("13");
		if (buff != null) {
			rspTransComm.putLogValue(15, new String(buff));
		}

		// Host Name
		buff = iso8583.getField("44");
		// Only the first 11 characters are kept, trimmed. Shorter field 44 values are skipped.
		if (buff != null && buff.length >= 11) {
			rspTransComm.putLogValue(31,
					new String(buff).substring(0, 11).trim());
		}

		// Field 62 data
		buff = iso8583.getField("62");
		if (buff != null) {
			// The reply's field 62 is BCD-decoded to a digit string and stored in slot 32 of the
			// new response object.
			rspTransComm.putDataValue(32, Convert.bcd2Str(buff));
		}

		return rspTransComm;
	}

}
