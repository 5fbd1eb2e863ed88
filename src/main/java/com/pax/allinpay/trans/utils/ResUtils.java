/*
 * Holds the text for numbered status and error messages, looked up through getStringValue.
 * Construction fills it with default strings for keys 1 to 13. getInstance lazily creates one
 * shared instance and hands it back on every later call, while setResourceMap lets a caller
 * replace the whole table.
 */
package com.pax.allinpay.trans.utils;

import java.util.HashMap;
import java.util.Set;

public class ResUtils {
	private ResourceMap map;
	private static ResUtils resUtils;

	public ResUtils() {
		initMap();
	}

	/**
	 * The instance is created on the first call only; the constructor is public, so separately
	 * built instances do not share this map.
	 */
	public static ResUtils getInstance() {
		if (resUtils == null)
			resUtils = new ResUtils();

		return resUtils;
	}

	/**
	 * init ResourceMap
	 */
	private void initMap() {
		map = new ResourceMap();

		map.put(ResourceMap.STRING_PROCESS_PLEASE_WAIT, "处理中, 请稍等...");
		map.put(ResourceMap.STRING_CAPK_DOWNLOAD_PLEASE_WAIT, "EMV公钥下载, 请稍等...");
		map.put(ResourceMap.STRING_EMV_PARAM_DOWNLOAD_PLEASE_WAIT, "EMV参数下载, 请稍等...");
		map.put(ResourceMap.STRING_DO_REVERSE_PLEASE_WAIT, "冲正处理中, 请稍等...");
		map.put(ResourceMap.STRING_SCRIPT_RESULT_UPLOAD_PLEASE_WAIT, "脚本结果上送中, 请稍等...");
		map.put(ResourceMap.STRING_REVERSE_FAILED, "冲正失败, 请联系发卡方");
		map.put(ResourceMap.STRING_NO_CAPK, "无公钥下载");
		map.put(ResourceMap.STRING_NO_EMV_PARAM, "无参数下载");
		map.put(ResourceMap.STRING_REFUSED_BY_HOST, "平台拒绝");
		map.put(ResourceMap.STRING_ERR_CODE, "错误码");
		map.put(ResourceMap.STRING_SIGNATURE_UPLOAD, "电子签名上送中，"+" 请稍等...");
		map.put(ResourceMap.STRING_SIGNATURE_UPLOAD_OFFLINE, "离线类电子签名上送中, 请稍等...");
		map.put(ResourceMap.STRING_OFFLINE_UPLOAD, "脱机交易上送中, 请稍等...");
	}

	/**
	 * set customised ResourceMap
	 * 
	 * @param resMap
	 */
	public void setResourceMap(ResourceMap resMap) {
		// After this assignment, lookups read the caller's own map object, so later changes the
		// caller makes to it show up in getStringValue.
		this.map = resMap;

		Set<Integer> keySet = resMap.keySet();
		for (int key : keySet) {
			map.put(key, resMap.get(key));
		}
	}

	/**
	 * get String value by key
	 * 
	 * @param key
	 *            key
	 * @return string
	 */
	public String getStringValue(int key) {
		// Returns null for a key that has no entry, since this is a plain HashMap lookup.
		return map.get(key);
	}

	/**
	 * Integer keys used by initMap and by callers of getStringValue; a custom map should use the
	 * same numbers.
	 */
	public static class ResourceMap extends HashMap<Integer, String> {
		private static final long serialVersionUID = 1L;

		public static final int STRING_PROCESS_PLEASE_WAIT = 1;
		public static final int STRING_CAPK_DOWNLOAD_PLEASE_WAIT = 2;
		public static final int STRING_EMV_PARAM_DOWNLOAD_PLEASE_WAIT = 3;
		public static final int STRING_DO_REVERSE_PLEASE_WAIT = 4;
		public static final int STRING_SCRIPT_RESULT_UPLOAD_PLEASE_WAIT = 5;
		public static final int STRING_REVERSE_FAILED = 6;
		public static final int STRING_NO_CAPK = 7;
		public static final int STRING_NO_EMV_PARAM = 8;
		public static final int STRING_REFUSED_BY_HOST = 9;
		public static final int STRING_ERR_CODE = 10;
		public static final int STRING_SIGNATURE_UPLOAD = 11;
		public static final int STRING_SIGNATURE_UPLOAD_OFFLINE = 12;
		public static final int STRING_OFFLINE_UPLOAD = 13;
	}

}
