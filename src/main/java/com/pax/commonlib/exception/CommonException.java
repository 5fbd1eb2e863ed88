package com.pax.commonlib.exception;

/**
 * Base of the library's exceptions: an int code, whose message is the text ExceptionCodeParser
 * holds for it.
 */
public class CommonException extends Exception {
	private static final long serialVersionUID = 1L;
	private int exceptionCode;

	public CommonException(int code) {
		this.exceptionCode = code;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}

	@Override
	public String getMessage() {
		return ExceptionCodeParser.getInstance().getExceptionMsg(exceptionCode);
	}
}
