package jp.co.syrodex.secondscreen.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class StringUtil {

	/**
	 * Encode UTF8URL String
	 * "+" is replaced by the full-width plus sign before encoding.
	 * @param str String
	 * @return String
	 */
	public static String encodeUTF8URLString(String str) {
		String MARK = "+";
		String SIGN_MARK = "＋";

		// Replaced before encoding, so "a+b" becomes "a%EF%BC%8Bb". Spaces still encode as "+".
		str = str.replace(MARK, SIGN_MARK);

		try {
			str = URLEncoder.encode(str, "utf-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.toString());
		}
		return str;
	}

}
