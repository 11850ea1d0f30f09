package com.seltetec.vobilesyncapi.utilities.config;

import com.seltetec.vobilesyncapi.VobileSyncQuery.LiveMode;
import com.seltetec.vobilesyncapi.VobileSyncQueryType;

/**
 * Describes a VobileSync hint source configuration object for a query defined in {@link SyncConfiguration}.
 * It contains attributes for the parts defining the hint source configuration.
 * 
 */
public final class HintSourceConfig implements Cloneable {
	
	protected VobileSyncQueryType queryType; // query type the hints are used for
	protected String source; // source of the hint data
	protected String sourceAuthName; // authentication name
	protected String sourceAuthPass; // authentication password
	protected LiveMode liveMode; // live media or non-live media


	/**
	 * createDefault sets 7, 2, 4 and 3 for the thresholds and 3 to 5 for the sample range; parsed
	 * values replace them without any range check.
	 */
	protected int absThreshold;
	protected int incThreshold; 
	protected int relThreshold;
	protected int weaThreshold;
	protected int minSample;
	protected int maxSample;
	
	protected boolean dataEncrypted;
	
	protected int liveDnaDestroyTableTimeout; // in milliseconds
	protected int liveDnaAddTableTimeout; // in milliseconds

	/**
	 * Gets the live mode.<br>
	 * <br>
	 * 
	 */
	public LiveMode getLiveMode() {
		return liveMode;
	}
	
	/**
	 * Gets the query type.<br>
	 * <br>
	 * 
	 */
	public VobileSyncQueryType getQueryType() {
		return queryType;
	}
	
	/**
	 * Gets the minimum sample size.<br>
	 * <br>
	 * 
	 */
	public int getMinSample() {
		return minSample;
	}
	
	/**
	 * Gets the maximum sample size.<br>
	 * <br>
	 * 
	 */
	public int getMaxSample() {
		return maxSample;
	}
	
	/**
	 * Gets the source of the hint data<br>
	 * <br>
	 * 
	 */
	public String getSource() {
		return source;
	}
	
	/**
	 * Gets the authentication name for the source<br>
	 * <br>
	 * 
	 */
	public String getSourceAuthName() {
		return sourceAuthName;
	}
	
	/**
	 * Gets the authentication password for the source<br>
	 * <br>
	 * 
	 */
	public String getSourceAuthPass() {
		return sourceAuthPass;
	}
	
	/**
	 * Gets the absolute threshold<br>
	 * <br>
	 * 
	 */
	public int getAbsThreshold() {
		return absThreshold;
	}
	
	/**
	 * Gets the increment threshold<br>
	 * <br>
	 * 
	 */
	public int getIncThreshold() {
		return incThreshold;
	}
	
	/**
	 * Gets the relative threshold<br>
	 * <br>
	 * 
	 */
	public int getRelThreshold() {
		return relThreshold;
	}
	
	/**
	 * Gets the weight threshold<br>
	 * <br>
	 * 
	 */
	public int getWeaThreshold() {
		return weaThreshold;
	}
	
	/**
	 * Gets whether the hint data is encrypted or not<br>
	 * <br>
	 * 
	 */
	public boolean isDataEncrypted() {
		return dataEncrypted;
	}
	
	/**
	 * Gets the live DNA destroy table timeout in milliseconds<br>
	 * <br>
	 * 
	 */
	public int getLiveDnaDestroyTableTimeout() {
		return liveDnaDestroyTableTimeout;
	}
	
	/**
	 * Gets the live DNA add table timeout in milliseconds<br>
	 * <br>
	 * 
	 */
	public int getLiveDnaAddTableTimeout() {
		return liveDnaAddTableTimeout;
	}
	
	// constructs a default instance
	static HintSourceConfig createDefault() {
		
		HintSourceConfig ret = new HintSourceConfig();
		ret.queryType = VobileSyncQueryType.VobileSyncQueryTypeNotDefined;
		// Starts empty, not null, so equals can call source.equals, and the parser's empty-source
		// check catches a HintSource with no Source element.
		ret.source = "";
		ret.sourceAuthName = null;
		ret.sourceAuthPass = null;
		// Stays Undefined until a LiveMode element sets it; validation rejects a single hint
		// source still in this mode.
		ret.liveMode = LiveMode.Undefined; 
		ret.absThreshold = 7;
		ret.incThreshold = 2;
		ret.relThreshold = 4;
		ret.weaThreshold = 3;
		ret.minSample = 3;
		ret.maxSample = 5;
		ret.dataEncrypted = false;
		// Milliseconds: 10 s to add and 19 s to destroy, in the same unit the parser produces by
		// multiplying seconds by 1000.
		ret.liveDnaAddTableTimeout = 10000;
		ret.liveDnaDestroyTableTimeout = 19000;
		
		return ret;
	}
	
	/* Object */
	
    /**
     * Gets a string representation of the configuration object.
     *
     * <b>Return</b>
     * <br>
     * String representation of the configuration object<br> 
     */
    @Override
    public String toString() {
        String format = "TVSYNCHintSourceConfiguration -> type:%s src:%s livemode:%s";
        // String.format prints a null source or mode as "null", so only the type needs this guard.
        String type = (this.queryType != null) ? this.queryType.toString() : "null";
        return String.format(format, type, this.source, this.liveMode);
    }
    
    @Override
    public boolean equals(Object obj) {
    	
    	if (this == obj) {
    		return true;
    	}
    	
    	if ((obj != null) && (obj instanceof HintSourceConfig)) {
    		// Every field takes part, including the password; two sources are equal only when all
    		// of them match.
    		return (queryType == ((HintSourceConfig)obj).queryType &&
    				source.equals(((HintSourceConfig) obj).source) &&
    				(sourceAuthName == null ? ((HintSourceConfig) obj).sourceAuthName == null : sourceAuthName.equals(((HintSourceConfig) obj).sourceAuthName)) &&
    				(sourceAuthPass == null ? ((HintSourceConfig) obj).sourceAuthPass == null : sourceAuthPass.equals(((HintSourceConfig) obj).sourceAuthPass)) &&
    				absThreshold == ((HintSourceConfig) obj).absThreshold &&
    				incThreshold == ((HintSourceConfig) obj).incThreshold &&
    				relThreshold == ((HintSourceConfig) obj).relThreshold && 
    				weaThreshold == ((HintSourceConfig) obj).weaThreshold && 
    				minSample == ((HintSourceConfig) obj).minSample &&
    				maxSample == ((HintSourceConfig) obj).maxSample &&
    				dataEncrypted == ((HintSourceConfig) obj).dataEncrypted &&
    				liveMode == ((HintSourceConfig) obj).liveMode &&
    				liveDnaAddTableTimeout == ((HintSourceConfig) obj).liveDnaAddTableTimeout &&
    				liveDnaDestroyTableTimeout == ((HintSourceConfig) obj).liveDnaDestroyTableTimeout);
    	}
    	return false;
    }
    
    /* Cloneable */
    
    @Override
    public Object clone() throws CloneNotSupportedException {
    	
    	// Starts from createDefault and copies each field; a field not copied here keeps its
    	// default in the clone.
    	HintSourceConfig ret = HintSourceConfig.createDefault();
    	ret.queryType = queryType;
		ret.source = source;
		ret.sourceAuthName = sourceAuthName;
		ret.sourceAuthPass = sourceAuthPass;
		ret.absThreshold = absThreshold;
		ret.incThreshold = incThreshold;
		ret.relThreshold = relThreshold;
		ret.weaThreshold = weaThreshold;
		ret.minSample = minSample;
		ret.maxSample = maxSample;
		ret.dataEncrypted = dataEncrypted;
		ret.liveMode = liveMode;
		ret.liveDnaAddTableTimeout = liveDnaAddTableTimeout;
		ret.liveDnaDestroyTableTimeout = liveDnaDestroyTableTimeout;
		
    	return ret;
    }
}
