/*
 * Stand-in for the caller's SDK model (com.allinpay.usdk.core.model), which no registry serves:
 * the transaction data that the caller fills and the library's packs read and return. Only the
 * members the library calls are here.
 */
package com.allinpay.usdk.core.model;

import java.util.HashMap;

public class TransComm {
	public static final int DA_FIELD_10_OPER_POS_NO = 10;
	public static final int DA_FIELD_12_TML_ID = 12;
	public static final int DA_FIELD_13_MCHT_ID = 13;
	public static final int DA_FIELD_26_MSG_HEAD_TPDU = 26;
	public static final int DA_FIELD_27_MSG_HEAD_HEAD_ = 27;
	public static final int DA_FIELD_30_REF_DATA = 30;
	public static final int DA_FIELD_32_PARMDOWNLOAD_PID = 32;

	public static final int LG_FIELD_09_TRACE_NO = 9;
	public static final int LG_FIELD_11_BATCH_NO = 11;
	public static final int LG_FIELD_14_TRANS_LOC_TIME = 14;
	public static final int LG_FIELD_15_TRANS_LOC_DATE = 15;
	public static final int LG_FIELD_17_RRN = 17;
	public static final int LG_FIELD_18_SETTLE_DATE = 18;
	public static final int LG_FIELD_20_REF_NO = 20;
	public static final int LG_FIELD_22_AUTH_NO = 22;
	public static final int LG_FIELD_31_REV_ID = 31;
	public static final int LG_FIELD_32_SETTLE_TRACE_NO = 32;

	public static final int TL_INT_1_CRE_TXN = 1;
	public static final int TL_INT_2_CRE_AMT = 2;
	public static final int TL_INT_3_DEB_TXN = 3;
	public static final int TL_INT_4_DEB_AMT = 4;
	public static final int TL_INT_5_FLO_CRE_TXN = 5;
	public static final int TL_INT_6_FLO_CRE_AMT = 6;
	public static final int TL_INT_7_FLO_DEB_TXN = 7;
	public static final int TL_INT_8_FLO_DEB_AMT = 8;

	private HashMap<Integer, String> dataValues = new HashMap<Integer, String>();
	private HashMap<Integer, String> logValues = new HashMap<Integer, String>();
	private HashMap<Integer, String> emvValues = new HashMap<Integer, String>();
	private HashMap<Integer, String> totalValues = new HashMap<Integer, String>();
	private String retCode;

	public TransComm() {
	}

	public String getDataValue(int key) {
		return dataValues.get(key);
	}

	public void putDataValue(int key, String value) {
		dataValues.put(key, value);
	}

	public String getLogValue(int key) {
		return logValues.get(key);
	}

	public void putLogValue(int key, String value) {
		logValues.put(key, value);
	}

	public String getEmvValue(int key) {
		return emvValues.get(key);
	}

	public void putEmvValue(int key, String value) {
		emvValues.put(key, value);
	}

	public String getTotalValue(int key) {
		return totalValues.get(key);
	}

	public void putTotalValue(int key, String value) {
		totalValues.put(key, value);
	}

	public String getRetCode() {
		return retCode;
	}

	public void setRetCode(String retCode) {
		this.retCode = retCode;
	}
}
