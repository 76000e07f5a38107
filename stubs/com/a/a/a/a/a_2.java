// Stands in for the licensing library's obfuscator (obfuscated com.a.a.a.a.a, renamed a_2): a keyed, salted encoding.
package com.a.a.a.a;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class a_2 {
	private final SecretKeySpec secret;

	/** The encoding is tied to the salt, the application id and the device id. */
	public a_2(byte[] salt, String applicationId, String deviceId) {
		byte[] id = (applicationId + ":" + deviceId).getBytes();
		byte[] k = new byte[salt.length + id.length];
		System.arraycopy(salt, 0, k, 0, salt.length);
		System.arraycopy(id, 0, k, salt.length, id.length);
		secret = new SecretKeySpec(k, "HmacSHA256");
	}

	/** Encodes original under key: Base64 of HMAC-SHA256(key + ":" + original). */
	public String a(String original, String key) {
		try {
			// A one-way HMAC here, unlike the library, whose AES encoding can be reversed.
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(secret);
			return Base64.encodeToString(mac.doFinal((key + ":" + original).getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
