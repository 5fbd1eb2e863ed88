/*
 * Process-wide singleton that runs a transaction end to end. doTrans picks a packager
 * configuration, asks Utils for the packager that matches the transaction, packs the request,
 * exchanges it through Communicate and returns the unpacked reply. The stored context and listener
 * are shared by every call.
 */
package com.pax.allinpay.trans;

import android.content.Context;
import android.util.Log;

import com.allinpay.usdk.core.model.TransComm;
import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.allinpay.pack.PackagerException;
import com.pax.allinpay.trans.utils.Utils;
import com.pax.commonlib.init.CommonLibInit;

import java.io.InputStream;

public class Transaction extends ITrans {
	static
	{
		Log.e("TAG", "TRANS LIB VERSION:V1.00.04T_20170601");
	}
	private static Transaction transaction = null;
	private Context context;


	/**配置文件名
	 * */
	private static final String CONFIG_REVERSE_PACKAGER  = "PackReverseConfig.properties";
	private static final String CONFIG_TRANS_PACKAGER    = "PacktransPackager.properties";
	
	/**
	 * Runs only once per process, because getInstance reuses the first instance, so the common
	 * library is initialised from the exception-code list just once.
	 */
	private Transaction(Context context, TransCommListener listener){
		this.context = context;
		this.listener=listener;
		InputStream is =  Transaction.class.getResourceAsStream("exceptioncode_list.xml");
		
		CommonLibInit.init(context,is);
	}
	
	
	/**
	 * Every call replaces the stored listener and context, so later doTrans calls use the most
	 * recent caller's listener.
	 */
	public static Transaction getInstance(Context context,TransCommListener listener){
		if(transaction == null)
			transaction = new Transaction(context,listener); 
		
		transaction.setTransCommListener(listener);
		transaction.setContext(context);
		
		return transaction;
	}
	
	/**
	 * Sets the context only on first creation. On that path the listener stays null until
	 * setTransCommListener is called.
	 */
	public static Transaction getInstance(Context context){
		if(transaction == null)
			transaction = new Transaction(context,null); 
		
		return transaction;
	}
	
	private  void setContext(Context context)
	{
		this.context=context;
	}
	
	public void setTransCommListener(TransCommListener listener)
	{
		this.listener=listener;
	}
	
	private TransCommListener listener=null;
	
	private TransComm transComm = null;
	
	@Override
	public Object doTrans(Object transObj) throws PackagerException, TransactionException {
		transComm = (TransComm)transObj;
		String reversal = transComm.getDataValue(33);
		String trans = transComm.getLogValue(3);
		//创建打包和解包配置文件输入流

		String packagerConfig = null;
		// Only a data value 33 of exactly "1" selects the reversal configuration; null or any
		// other text selects the normal one.
		if(reversal != null && reversal.length() == 1 && reversal.equals("1"))
		{
			packagerConfig =	CONFIG_REVERSE_PACKAGER;		
		}
		else
		{
			packagerConfig =	  CONFIG_TRANS_PACKAGER;	
		}
		
		InputStream isCfg = Transaction.class.getResourceAsStream(packagerConfig);
		
		IPackager<TransComm, byte[]> packager;
		packager = Utils.getTransPackager(context, isCfg, trans,listener);
		
		if (packager == null) {
			throw new TransactionException(TransactionException.TRANSACTION_ERR_TRANS);
		}
		
		//报文打包
		byte[] packMsg = packager.pack(transComm);
		//通讯
		Communicate communicate = new Communicate(context,listener);
		byte[] unpackMsg = communicate.comm(packMsg);
		//报文解包
		return packager.unpack(unpackMsg);
	}
}
