package com.pax.allinpay.trans.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtils {
	/**
	 * Reads the properties from the stream and closes it. A read error leaves what was read so
	 * far.
	 */
	public static Properties loadConfig(Context context, InputStream is) {
		Properties properties = new Properties();
		try {
			properties.load(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return properties;
	}
}
