/*
 * Runs one request-response exchange over the caller's TransCommListener: connect, send the
 * message behind a two-byte length, read a two-byte length, read exactly that many bytes, then
 * close. Every failure after a successful connect closes the link before a TransactionException is
 * thrown.
 */
package com.pax.allinpay.trans;

import android.content.Context;

import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.commonlib.convert.Convert;
import com.pax.commonlib.log.AppDebug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Communicate {
	private TransCommListener listener;
	public Communicate(Context context, TransCommListener listener){
		this.listener=listener;
	}
	
	
	public byte[] comm(byte[] msg) throws TransactionException {

		AppDebug.i("TAG", "COMM +++++++++++++");
		
		int ret = listener.onCommConnect();
		if (ret != 0)
			throw new TransactionException(TransactionException.TRANSACTION_ERR_CONNECT);
		
		// 2字节长度头（高位在前）+ 报文
		byte[] sendMsg = new byte[msg.length + 2];
		// The length is big-endian, so a 300-byte message gives 0x01 0x2C; lengths above 65535 do
		// not fit in these two bytes.
		sendMsg[0] = (byte)(msg.length / 256);
		sendMsg[1] = (byte)(msg.length % 256);
		System.arraycopy(msg, 0, sendMsg, 2, msg.length);
		ret = listener.onCommSend(sendMsg);
		if (ret != 0) {
			listener.onCommClose();
			throw new TransactionException(TransactionException.TRANSACTION_ERR_SEND);
		}
		    
		AppDebug.i("TAG", "send:" + Convert.bcd2Str(sendMsg));
		
		byte [] lenBuf = listener.onCommReceive(2);
		if(lenBuf == null || lenBuf.length!= 2){
			listener.onCommClose();
			throw new TransactionException(TransactionException.TRANSACTION_ERR_RECV);
		}
		byte[] rsp = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		try {
			int len = Convert.byteArray2Short(lenBuf, 0);
			rsp = listener.onCommReceive(len);

			// The reply must arrive at exactly the length announced in its header; a null or short
			// read closes the link and throws TRANSACTION_ERR_RECV.
			if (rsp == null || rsp.length != len) {
				listener.onCommClose();
				throw new TransactionException(TransactionException.TRANSACTION_ERR_RECV);
			}
			bos.write(rsp);

			rsp = bos.toByteArray();
			
			listener.onCommClose();
			AppDebug.i("TAG", "rsp:" + Convert.bcd2Str(rsp));
		} catch (IOException e) {
			// Only the stream write can raise this, and in that case the caller gets null instead
			// of an exception.
			e.printStackTrace();
			listener.onCommClose();
			return null;
		}

		return rsp;
	}
}
