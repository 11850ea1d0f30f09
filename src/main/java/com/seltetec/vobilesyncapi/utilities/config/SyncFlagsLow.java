package com.seltetec.vobilesyncapi.utilities.config;

/**
 * Integer flag values.
 */
public final class SyncFlagsLow {
	/**
	 * FLAG_DNA has the same value, 2, as SyncFlagsHigh.FLAG_ASSET.
	 */
	public static final int FLAG_DEFAULT = 1; 
	public static final int FLAG_DNA = 2;
}
