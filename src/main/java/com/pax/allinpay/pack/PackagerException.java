/*
 * Error codes for message packing and unpacking, carried by CommonException. Every code is an int
 * counted down from PACKAGER_ERR_START, which keeps packager failures in their own range, apart
 * from other codes.
 */
package com.pax.allinpay.pack;

import com.pax.commonlib.exception.CommonException;

public class PackagerException extends CommonException{

	private static final long serialVersionUID = 1L;

	/**
	 * As an int this is -1048576. Each following constant subtracts one more, so PACKAGER_ERR_PACK
	 * is 0xFFEFFFFF and PACKAGER_ERR_AMOUNT is the start minus 19.
	 */
	public final static int PACKAGER_ERR_START = 0xFFF00000;
	
	/**
	 * Zero lies outside the descending error range.
	 */
	public final static int ISO_SUCC = 0x00000000;  //成功
	
	public final static int PACKAGER_ERR_PACK = PACKAGER_ERR_START - 1; 
												
	public final static int PACKAGER_ERR_UNPACK = PACKAGER_ERR_START - 2; 

	public final static int PACKAGER_ERR_MSG_TYPE = PACKAGER_ERR_START - 3;
												

	public final static int PACKAGER_ERR_PROC_CODE = PACKAGER_ERR_START - 4; 

	public final static int PACKAGER_ERR_TRANS_AMT = PACKAGER_ERR_START - 5;   

	public final static int PACKAGER_ERR_TRANCE_NO = PACKAGER_ERR_START - 6;   

	public final static int PACKAGER_ERR_POS_ID = PACKAGER_ERR_START - 7; 

	public final static int PACKAGER_ERR_MERCH_NO = PACKAGER_ERR_START - 8;//错误的商户号
																			
																		
	public final static int PACKAGER_ERR_MAC = PACKAGER_ERR_START - 9;  
										
	public final static int PACKAGER_ERR_BAG = PACKAGER_ERR_START - 10;   
											

	public final static int PACKAGER_ERR_TRANSTYPE = PACKAGER_ERR_START - 11;   

	public final static int PACKAGER_ERR_CALCMAC = PACKAGER_ERR_START - 12;   
                                                 

	public final static int PACKAGER_ERR_NO_KEY = PACKAGER_ERR_START - 13;	   
													

	public final static int PACKAGER_ERR_KEYIDX = PACKAGER_ERR_START - 14;  //Key索引错误

	public final static int PACKAGER_ERR_WAIT_INTERVAL = PACKAGER_ERR_START - 15;
                                                                     
	public final static int PACKAGER_ERR_NO_RIGHT_USE = PACKAGER_ERR_START - 16; 
                                                                            

	public final static int PACKAGER_ERR_KEY_TYPE = PACKAGER_ERR_START - 17;  
                                                                  

	public final static int PACKAGER_ERR_ENTER_MODE = PACKAGER_ERR_START - 18; 
                                                               

	public final static int PACKAGER_ERR_AMOUNT = PACKAGER_ERR_START - 19;  
                                                      

	
	public PackagerException(int code) {
		super(code);
	}
	
	/**
	 * The text must be a decimal int, so "-1048577" gives PACKAGER_ERR_PACK. Hex text such as
	 * "FFEFFFFF" makes Integer.parseInt throw NumberFormatException before any exception object is
	 * built.
	 */
	public PackagerException(String codeInString){
		super(Integer.parseInt(codeInString));
	}

}
