package com.seltetec.vobilesyncapi.utilities.config;

import com.seltetec.vobilesyncapi.VobileSyncQueryType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Describes a VobileSync configuration object for a service endpoint.
 * It contains quick access and listing attributes for the parts defining the configuration.
 * 
 */
public final class SyncConfiguration implements Cloneable {
	String host;
	int port;
	int sslPort;
	boolean allowLogs;
	
	/**
	 * Keyed by query type, so when parsing, a later query of the same type replaces an earlier
	 * one.
	 */
	Map<VobileSyncQueryType, QueryConfiguration> queries;
	Map<VobileSyncQueryType, ArrayList<HintSourceConfig>> hints;



	/**
	 * Gets if logs are allowed.<br>
	 * <br>
	 * 
	 * @return True if logs are allowed
	 */
	public boolean getAllowLogs() {
		return allowLogs;
	}
	
	/**
	 * Gets the service host.<br>
	 * <br>
	 * 
	 */
	public String getHost() {
		return host;
	}
	/**
	 * Gets the service port.<br>
	 * <br>
     * 	 
	 */
	public int getPort() {
		return port;
	}
	
	/**
	 * Gets the service ssl port.<br>
	 * <br>
	 * 
	 */
	public int getSslPort() {
		return sslPort;
	}

	// constructs a default instance
	static SyncConfiguration createDefault() {
		SyncConfiguration ret = new SyncConfiguration();
		// These defaults stay when the XML omits a port or its text is not numeric.
		ret.port = 80;
		ret.sslPort = 443;
		ret.queries = new HashMap<VobileSyncQueryType, QueryConfiguration>(4);
		ret.hints = new HashMap<VobileSyncQueryType, ArrayList<HintSourceConfig>>(4); 
		ret.allowLogs = true;
		return ret;
	}
	
	/**
	 * Gets the query instance by type.<br>
	 * <br>
	 * 
	 * @param type
	 *	The query involved.
	 */
	public QueryConfiguration getQuery(VobileSyncQueryType type) {
		return queries.get(type);
	}
	
	/**
	 * Gets the list of hint source instances by type.<br>
	 * <br>
	 * 
	 * @param type
	 *	The query involved.
	 */
	public ArrayList<HintSourceConfig> getHintSources(VobileSyncQueryType type) {
		// Returns null, not an empty list, for a type with no hint sources; the parser relies on
		// that to create each list on first use.
		if (hints.containsKey(type)) {
			return hints.get(type);
		}
		else {
			return null;
		}
	}

	/**
	 * Checks is the configuration has a host specified.<br>
	 * <br>
	 * 
	 * <b>Return Value</b><br>
	 * <br>
	 * True, if it contains a host<br>
	 */
	public boolean hasHost() {
		return (host != null && host.length() > 0);
	}
	
    /**
     * Gets a string representation of the configuration object.
     *
     * <b>Return</b>
     * <br>
     * String representation of the configuration object<br> 
     */
    @Override
    public String toString() {
        String format = "Configuration -> host:%s port:%d sslport:%d\nqueries:%s\nhints:%s\n";
        // Requires queries and hints to be non-null, as they are on instances made by
        // createDefault.
        return String.format(format, host, port, sslPort, queries.toString(), hints.toString());
    }
}
