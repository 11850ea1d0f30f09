package jp.co.syrodex.secondscreen.util;

import java.util.Map;

public class MapUtil {
	/**
	 * get StringValue
	 * 
	 * @param map map
	 * @param key key
	 * @return String
	 */

	public static String getStringValue(Map<?, ?> map, Object key) {
		// A missing key or a null value gives null. Other non-string values go through toString().
		if (map.containsKey(key)) {
			Object value = map.get(key);
			if (value instanceof String) {
				return (String) value;
			}
			else if (value != null) {
				return value.toString();
			}
		}
		return null;
	}
	
}
