package com.seltetec.vobilesyncapi.utilities.config;

/**
 * Integer flag values.
 */
public final class SyncFlagsLow {
	/**
	 * FLAG_TWO has the same value, 2, as SyncFlagsHigh.FLAG_TWO.
	 */
	public static final int FLAG_ONE = 1; 
	public static final int FLAG_TWO = 2;
}
