package com.pax.commonlib.comm;

import com.pax.commonlib.exception.CommonException;

/**
 * The links' failures: -131073 connect, -131074 send, -131075 receive, -131076 disconnect,
 * -131077 HTTP get, -131078 HTTP post, -131079 receive cancelled.
 */
public class CommException extends CommonException {
	private static final long serialVersionUID = 1L;

	public CommException(int code) {
		super(code);
	}
}
