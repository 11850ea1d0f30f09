package jp.co.syrodex.secondscreen.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtil {
	
	/**
	 * String to Date
	 * @param format format
	 * @param source source
	 * @return Date
	 */
	public static Date parse(String format, String source) {
		// A new formatter is made per call because SimpleDateFormat is not thread-safe.
		// Locale.JAPANESE governs month and weekday names.
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.JAPANESE);
		Date result = null;
		try {
			result = sdf.parse(source);
		} catch (Exception e) {
			// Null or unparseable input yields null instead of an exception.
			return null;
		}

		return result;
	}
	
	/**
	 * Date to String
	 * @param format format
	 * @param source source
	 * @return String
	 */
	public static String format(String format, Date source) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.JAPANESE);
		String result = sdf.format(source);
		
		return result;
	}

}
