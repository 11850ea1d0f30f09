package com.seltetec.vobilesyncapi.utilities.config;

/**
 * Integer flag values.
 */
public final class SyncFlagsHigh {
	
	/**
	 * Each value is a distinct power of two, and FLAG_ASSET matches SyncFlagsLow.FLAG_DNA.
	 */
	public static final int FLAG_ASSET = 2; 
	public static final int FLAG_FILE = 4;
}
