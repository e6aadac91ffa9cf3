/*
 * Adds two debug-level log helpers to the inherited string helpers; both pass the message to Log.d
 * unchanged.
 */
package com.fenmevia.common;

import android.util.Log;

import com.fenmevia.acquisitionapp.text.StringUtil;

public class StringUtils extends StringUtil {

	public static void log(String tag, String message) {
		Log.d(tag, message);
	}

	public static void logMessage(String tag, String message) {
		Log.d(tag, message);
	}
}
