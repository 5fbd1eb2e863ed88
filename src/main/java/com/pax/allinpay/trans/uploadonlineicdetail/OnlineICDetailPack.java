/*
 * Builds the 0320 request that carries an online IC card record to the host and checks the 0330
 * reply, both through an Iso8583 packer loaded with the template from getTempleteStream. pack
 * stores the given TransComm in a field and reads header, card, amount, trace and terminal values
 * from it. unpack compares the reply's trace, terminal and merchant numbers against that same
 * object and writes the reply's fields back into it. Because of this shared state, pack must run
 * before unpack on the same instance, and unpack returns the request object itself rather than a
 * new one.
 */
package com.pax.allinpay.trans.uploadonlineicdetail;

import android.content.Context;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.pack.PackagerException;
import com.pax.allinpay.trans.utils.Utils;
import com.pax.commonlib.convert.Convert;
import com.pax.util.iso8583.Iso8583;

public class OnlineICDetailPack extends IPackager<TransComm, byte[]> {
	private static final String MSG_ID_REQ = "0320";
	private static final String MSG_ID_RSP = "0330";
	final static String NET_MANAGE_CODE = "203";
	final static String FUNC_CODE = "00";
	private Context context;
	/**
	 * Set by pack, then read and updated by unpack; it stays null until pack has run.
	 */
	private TransComm transComm;
	private TransCommListener listener;
	
	// constructor
	public OnlineICDetailPack(Context ctx, TransCommListener lsn) {
		context = ctx;
		listener = lsn;
	}

	@Override
	public byte[] pack(TransComm trComm) throws PackagerException {
		transComm = trComm;
		byte[] packData;
		try {
			String temp = "";
			// define ISO8583 handler
			Iso8583 iso8583 = new Iso8583(context);

			iso8583.resetAll();
			iso8583.resetValue();
			iso8583.loadTemplate(getTempleteStream());

			// header
			String pHeader = transComm.getDataValue(26) + transComm.getDataValue(27);
			iso8583.setFieldValue("h", pHeader);

			// messageId
			iso8583.setFieldValue("m", MSG_ID_REQ);

			// pan field#2
			temp = transComm.getLogValue(13);
			// Field 2 is sent only when log value 13 is non-empty. Utils.encryptData prefixes a
			// two-digit length, pads to an even digit count, BCD-packs the text, zero-fills it to
			// a multiple of 8 bytes and hands the block to the listener to encrypt. A 16-digit
			// value becomes "16" plus 16 digits, which is 9 bytes, padded to 16.
			if (temp != null && temp.length() > 0) {
				iso8583.setFieldValue("2", Utils.encryptData(temp, false, listener));
			}

			// amountTrans field#4
			temp = transComm.getLogValue(5);
			iso8583.setFieldValue("4", temp);

			// tranTraceNo field#11
			iso8583.setFieldValue("11", transComm.getLogValue(9));

			// enterMode field#22
			iso8583.setFieldValue("22", "051");

			// panSeqNo field#23
			temp = transComm.getEmvValue(3);
			if (temp != null && temp.length() > 0)
				iso8583.setFieldValue("23", temp);

			// termNo field#41
			iso8583.setFieldValue("41", transComm.getDataValue(12));

			// merchNo field#42
			iso8583.setFieldValue("42", transComm.getDataValue(13));

			// field55
			iso8583.setFieldValue("55", Convert.str2Bcd(transComm.getLogValue(39)));

			// netManageCode filed#60
			String f60 = FUNC_CODE;
			// Field 60 joins FUNC_CODE, log value 11, NET_MANAGE_CODE and a fixed "60" as text;
			// with log value 11 of "000123" it becomes "0000012320360".
			f60 += transComm.getLogValue(11);
			f60 += NET_MANAGE_CODE;
			f60 += "60";
			iso8583.setFieldValue("60", f60);

			// traceNo field#62
			iso8583.setFieldValue("62", transComm.getDataValue(32));

			// pack iso8583 packet
			packData = iso8583.pack();
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any failure while building, including from the encryption callback or the packer, is
			// logged and reported only as PACKAGER_ERR_PACK.
			throw new PackagerException(PackagerException.PACKAGER_ERR_PACK);
		}

		return packData;
	}

	@Override
	public TransComm unpack(byte[] rsp) throws PackagerException {
		byte[] buff;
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

		// A present response code other than "00" is stored and returned at once, skipping every
		// check below. An absent field 39 does not stop processing, so the identity checks still
		// apply.
		buff = iso8583.getField("39");
		if (buff != null && buff.length > 0) {
			transComm.setRetCode(new String(buff));
			if (!(new String(buff)).equals("00")) {
				return transComm;
			}
		}

		buff = iso8583.getField("m");
		if (buff == null || !new String(buff).equals(MSG_ID_RSP)) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_MSG_TYPE);
		}

		buff = iso8583.getField("11");
		// The trace number, terminal ID and merchant number must equal the request text exactly,
		// so a reply for another transaction fails with its own error code.
		if (buff == null || !new String(buff).equals(transComm.getLogValue(9))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_TRANCE_NO);
		}
		
		// terminal ID
		buff = iso8583.getField("41");
		if (buff == null || !new String(buff).equals(transComm.getDataValue(12))) {
			throw new PackagerException(PackagerException.PACKAGER_ERR_POS_ID);
		}
		
		// merchant no
        buff = iso8583.getField("42");
        if (buff == null || !new String(buff).equals(transComm.getDataValue(13))) {
	        throw new PackagerException(PackagerException.PACKAGER_ERR_MERCH_NO);
        }
		
		// Optional reply fields are copied only when present. Field 32 is trimmed, and field 48
		// goes into data value 30 rather than into a log value.
		buff = iso8583.getField("12");
		if (buff != null)
			transComm.putLogValue(14, new String(buff));

		buff = iso8583.getField("13");
		if (buff != null)
			transComm.putLogValue(15, new String(buff));
		
        buff = iso8583.getField("14");
        if (buff != null)
			transComm.putLogValue(18, new String(buff));
        
        buff = iso8583.getField("15");
        if (buff != null)
        	transComm.putLogValue(17, new String(buff));
        
        buff = iso8583.getField("32");
        if (buff != null)
        	transComm.putLogValue(32, new String(buff).trim());
        
        buff = iso8583.getField("37");
        if (buff != null)
        	transComm.putLogValue(20, new String(buff));
        
        buff = iso8583.getField("38");
        if (buff != null)
        	transComm.putLogValue(22, new String(buff));
        
        buff = iso8583.getField("48");
        if (buff != null) {
        	transComm.putDataValue(30, new String(buff));
        }
		
		return transComm;
	}
}
