/*
 * Builds request tokens as the lowercase hex MD5 of the term followed by a fixed salt. GetInstance
 * creates one shared instance on first use and returns it afterward.
 */
package com.sylavan.sozluk.service;

import java.security.MessageDigest;

public class Security {
	private static final String KEY = "YOUR_API_SALT";
	public static Security instance;

	public static Security GetInstance() {
		if (instance == null)
			instance = new Security();

		return instance;
	}

	public String CreateToken(String term) {
		String text = term + Security.KEY;
		return this.md5(text);
	}

	public final String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// The text is encoded as Cp1254 before hashing, so the receiving side must hash the
			// same bytes to get a matching token.
			digest.update(s.getBytes("Cp1254"));
			byte messageDigest[] = digest.digest();

			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xFF turns a signed byte into 0 to 255, for example -1 becomes
				// "ff"; values below 16 are padded, so 0x0a gives "a" and then "0a".
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = String.format("0%s", h);
				hexString.append(h);
			}

			return hexString.toString();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Reached only when the digest or encoding throws, so callers get an empty string instead
		// of a token.
		return "";
	}
}
