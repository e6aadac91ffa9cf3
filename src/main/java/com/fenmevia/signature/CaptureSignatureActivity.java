package com.fenmevia.signature;

import android.text.TextUtils;

import com.fenmevia.common.StringUtils;

/**
 * The customer's signature, for the requests that carry it.
 */
public class CaptureSignatureActivity {
	/**
	 * The signature image in Base64, set by the caller.
	 */
	public static String signature = "";

	/**
	 * A Signature_Image element, or "" when there is no signature.
	 */
	public static String getSignatureXml() {
		if (StringUtils.isEmpty(signature)) {
			return "";
		}
		return "<Signature_Image>" + TextUtils.htmlEncode(signature) + "</Signature_Image>";
	}
}
