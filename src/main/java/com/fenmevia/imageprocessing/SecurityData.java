/*
 * Builds a Device_Data fragment from the manufacturer, model and OS release. Each value goes
 * through String.valueOf, so null becomes "null", and is then HTML-escaped.
 */
package com.fenmevia.imageprocessing;

import android.os.Build;
import android.text.TextUtils;

/**
 * The device's data that a request carries inside its Security_Data.
 */
public class SecurityData {

	public static String getXml() {
		return "<Device_Data>"
				+ "<Manufacturer>" + TextUtils.htmlEncode(String.valueOf(Build.MANUFACTURER)) + "</Manufacturer>"
				+ "<Model>" + TextUtils.htmlEncode(String.valueOf(Build.MODEL)) + "</Model>"
				+ "<OS_Version>" + TextUtils.htmlEncode(String.valueOf(Build.VERSION.RELEASE)) + "</OS_Version>"
				+ "</Device_Data>";
	}
}
