/*
 * Contract for running one transaction: a request object goes in and a result object comes out.
 */
package com.pax.allinpay.trans;

import com.pax.allinpay.pack.PackagerException;

public abstract class ITrans {
	public abstract Object doTrans(Object transObject) throws PackagerException, TransactionException;
}
