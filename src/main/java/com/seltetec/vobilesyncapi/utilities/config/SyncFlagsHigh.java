package com.seltetec.vobilesyncapi.utilities.config;

/**
 * Integer flag values.
 */
public final class SyncFlagsHigh {
	
	/**
	 * Each value is a distinct power of two, and FLAG_TWO matches SyncFlagsLow.FLAG_TWO.
	 */
	public static final int FLAG_TWO = 2; 
	public static final int FLAG_FOUR = 4;
}
