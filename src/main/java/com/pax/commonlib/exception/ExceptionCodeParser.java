package com.pax.commonlib.exception;

import java.util.HashMap;

/**
 * Shared table of the exception codes' texts. Every mapping handed in is added to it, so the
 * texts of several modules stand side by side.
 */
public class ExceptionCodeParser {
	private static ExceptionCodeParser instance;
	private final HashMap<Integer, String> codeToMsg = new HashMap<Integer, String>();

	private ExceptionCodeParser() {
	}

	public static synchronized ExceptionCodeParser getInstance() {
		if (instance == null)
			instance = new ExceptionCodeParser();
		return instance;
	}

	public synchronized void setExceptionCodeToMsgMapping(HashMap<Integer, String> mapping) {
		codeToMsg.putAll(mapping);
	}

	/**
	 * A code without a text gives its number, so every message names its code.
	 */
	public synchronized String getExceptionMsg(int code) {
		String msg = codeToMsg.get(code);
		return (msg != null) ? msg : "error code " + code;
	}
}
