package com.pax.commonlib.init;

import android.content.Context;
import android.util.Xml;

import com.pax.commonlib.exception.ExceptionCodeParser;
import com.pax.commonlib.log.AppDebug;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Reads the list of exception codes into ExceptionCodeParser. Each entry is written as
 * &lt;exception code="-1048577" msg="..."/&gt;, the code in decimal.
 */
public class CommonLibInit {
	public static void init(Context context, InputStream exceptionCodeList) {
		HashMap<Integer, String> mapping = new HashMap<Integer, String>();
		try {
			XmlPullParser xpp = Xml.newPullParser();
			xpp.setInput(exceptionCodeList, "utf-8");
			for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
				if (event == XmlPullParser.START_TAG && xpp.getName().equals("exception")) {
					mapping.put(Integer.valueOf(xpp.getAttributeValue(null, "code")),
							xpp.getAttributeValue(null, "msg"));
				}
			}
		} catch (Exception e) {
			AppDebug.e("CommonLibInit", "exception code list unreadable: " + e);
		}
		ExceptionCodeParser.getInstance().setExceptionCodeToMsgMapping(mapping);
	}
}
