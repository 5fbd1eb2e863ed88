/*
 * Abstract converter between a message model T and its wire form O; getTempleteStream opens the
 * shared allinpay.xml template stored beside this class.
 */
package com.pax.allinpay.pack;

import java.io.InputStream;

public abstract class IPackager<T, O> {
	public static InputStream getTempleteStream() {
		return IPackager.class.getResourceAsStream("allinpay.xml");
	}
	public abstract O pack(T msg) throws PackagerException;
	public abstract T unpack(O msg) throws PackagerException;
}
