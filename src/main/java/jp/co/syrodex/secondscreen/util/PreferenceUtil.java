package jp.co.syrodex.secondscreen.util;

/**
 * Setters here do nothing and getters always return null.
 */
public class PreferenceUtil {

	/**
	 * Set confirm key
	 */
	public static void setConfirmKey() {}
	
	/**
	 * get confirm key
	 * @return confirmKey
	 */
	public static String getConfirmKey() { return null; }
	
	/**
	 * set uuid
	 */
	public static void setUuid() {}
	
	/**
	 * get uuid
	 * @return uuid
	 */
	public static String getUuid() { return null; }
	
}
