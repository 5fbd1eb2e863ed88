/*
 * Exception for transaction failures that carries an integer error code, with codes counting down
 * from one fixed base so each failure kind gets its own value.
 */
package com.pax.allinpay.trans;

import com.pax.commonlib.exception.CommonException;

public class TransactionException extends CommonException {
	private static final long serialVersionUID = 1L;
	/**
	 * The high bit is set, so this int is negative and every code derived below it is negative
	 * too.
	 */
	private static final int START = 0xFFD00000;
	public static final int TRANSACTION_ERR_TRANS = START - 1;	//交易错误
	public static final int TRANSACTION_ERR_CONNECT = START - 2;	//连接错误
	public static final int TRANSACTION_ERR_SEND = START - 3;	//发送错误
	public static final int TRANSACTION_ERR_RECV = START - 4;	//接收错误
	public static final int TRANSACTION_ERR_PARAM = START - 5;
	
	public  TransactionException(int code)
   {
		super(code);
   }
	
}
