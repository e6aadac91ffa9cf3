package com.fenmevia.security;

import android.app.Activity;
import android.util.Base64;

import com.fenmevia.common.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs what a request says of its sender, so that the ID server can check it.
 */
public class SecurityHelper {

	/**
	 * HMAC-SHA256, keyed with securityKey, of loginId, merchantId and the app's package name, in
	 * Base64 without line breaks; "" when there is no security key.
	 */
	public static String buildAdditionalData(String securityKey, String loginId, String merchantId, Activity activity) {
		if (StringUtils.isEmpty(securityKey)) {
			return "";
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(securityKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] signature = mac.doFinal((loginId + merchantId + activity.getPackageName()).getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(signature, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
