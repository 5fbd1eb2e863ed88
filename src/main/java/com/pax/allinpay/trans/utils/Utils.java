package com.pax.allinpay.trans.utils;

import android.content.Context;

import com.allinpay.usdk.core.model.TransCommListener;
import com.pax.allinpay.pack.IPackager;
import com.pax.commonlib.convert.Convert;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

public class Utils {
	/**
	 * To pad the data with the specify character and total length.
	 * 
	 * @param data
	 *            the data need to be padded.
	 * @param destLength
	 *            the total length indicate how many character must exist after
	 *            padded.
	 * @param padCharacter
	 *            which character will be appended to data.
	 * @param isRight
	 *            true mean to append to right side, false to head side.
	 * @return a String after data has been padded by specify character and the
	 *         length of the String is equal to destLength.
	 */
	public static String padding(String data, int destLength, char padCharacter, boolean isRight) {
		// Null stays null. Data already at or over destLength comes back unchanged, never cut. For
		// example padding("7", 3, '0', false) gives "007".
		if (data == null)
			return null;

		int dataLen = data.length();
		if (destLength <= dataLen)
			return data;

		for (int i = 0; i < destLength - dataLen; i++) {
			if (isRight)
				data += padCharacter;
			else
				data = padCharacter + data;
		}

		return data;
	}

	/**
	 * Loads the class named for transType in the properties and builds it through its (Context,
	 * TransCommListener) constructor. Each caught reflection failure, and a transType the
	 * properties don't name, returns null, so callers must check.
	 */
	public static IPackager getTransPackager(Context ctx, InputStream isCfg, String transType, TransCommListener lsn) {
		try {
			Properties properties = PropertiesUtils.loadConfig(ctx, isCfg);
			String value = properties.getProperty(transType);
			Class<?> cl = Class.forName(value);
			Constructor<?> constructor = cl.getConstructor(Context.class, TransCommListener.class);
			constructor.setAccessible(true);
			return (IPackager) constructor.newInstance(ctx, lsn);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] encryptData(String text, boolean isTrack3, TransCommListener lsn) {
		if (isTrack3) {
			// The length prefix is four digits for track 3 and two otherwise. An odd total gets a
			// trailing "0" so it fills whole BCD bytes. For example a 16-digit PAN becomes 18
			// digits, which is 9 bytes.
			text = String.format("%04d", text.length()) + text;
		} else {
			text = String.format("%02d", text.length()) + text;
		}
		if ((text.length() % 2) != 0)
			text += "0";

		byte[] data = Convert.str2Bcd(text);
		int len = data.length / 8;
		if ((data.length % 8) != 0)
			++len;

		// The new array starts zero-filled, so the 9 bytes in that example grow to 16, with zero
		// bytes after the data.
		byte[] dataIn = new byte[len * 8];
		System.arraycopy(data, 0, dataIn, 0, data.length);
		
		return lsn.onEncryTrack(dataIn);
	}
}
