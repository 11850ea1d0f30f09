/*
 * Gives int hashes for possibly null objects and for booleans.
 */
package org.apache.lib.util;

public final class HashUtil {

	static {
		Class[] types = new Class[1];
		types[0] = Object.class;
	}

	public static final int hash(Object object) {
		if (object != null)
			return object.hashCode();
		// A null object hashes to 0.
		return 0;
	}

	public static final int hash(boolean value) {
		return value ? 1 : 0;
	}
}
