package com.seltetec.vobilesyncapi.hint;

import com.seltetec.vobilesyncapi.utilities.config.SyncFlagsHigh;

/**
 * The Hint class holds basic information about a hint: its content id,
 * data location, timing and priority.
*/
public final class Hint {
	
	private String contentId;
	/**
	* Regular retry count
	*/
	private int retryCount;
	/**
	* A unique identifier for this hint
	*/
	private int id;
	/**
	* The hint data file location
	*/
	private String hintPath = "";
	/**
	 * Set by NonLiveHintProvider from the source's encryption flag.
	 */
	private boolean encrypted = false;
	/**
	* The priority used for hint
	*/
	private int priority;
	public final int getPriority() {
		return priority;
	}
	public final void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * The total size of the hint
	 */
	private int length;
	public final String getHintPath() {
		return hintPath;
	}
	public final void setHintPath(String hintPath) {
		this.hintPath = hintPath;
	}

	
	
	/**
	 * Defaults: priority FLAG_ASSET, empty path, not encrypted, retry count 0. Timestamp, length and
	 * start and end times stay 0.
	 */
	public Hint(String contentId) {
		this.contentId = contentId;
		
		this.retryCount = 0;
        // Ids come from a static counter, so they are unique only until resetIdCounter is called.
        this.id = idCounter++;
        this.hintPath = "";
        this.encrypted = false;
        this.priority = SyncFlagsHigh.FLAG_ASSET;
	}
	

	public final boolean isEncrypted() {
		return encrypted;
	}


	public final void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}


	/**
	 * An auto-increment counter used to give each hint a unique id
	 */
	private static int idCounter = 0;

	public final int getId() {
		return id;
	}

	/**
	 * After a reset, new hints can repeat the ids of hints that still exist.
	 */
	public static void resetIdCounter() { 
		Hint.idCounter = 0; 
	}
	/**
	* Regular retry count
	*/
	public final int getRetryCount() {
		return retryCount;
	}
	/**
	* Regular retry count
	*/
	public final void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	/**
	* The timestamp of the hint
	*/
	private long timestamp;
	public final long getTimestamp() {
		return timestamp;
	}
	public final void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public final int getLength() {
		return length;
	}
	/**
	* The total size of the hint
	*/
	public final void setLength(int length) {
		this.length = length;
	}
	/**
	* The starting time point
	*/
	private double startTime;
	public final double getStartTime() {
		return startTime;
	}
	/**
	* The starting time point
	*/
	public final void setStartTime(double startTime) {
		this.startTime = startTime;
	}
	
	
	/**
	 * The end time point, paired with startTime. Nothing here keeps it after the start.
	 */
	private double endTime;
	public final double getEndTime() {
		return endTime;
	}
	/**
	* The end time point
	*/
	public final void setEndTime(double endTime) {
		this.endTime = endTime;
	}
	

	public final String getContentId() {
		return contentId;
	}
	
}
