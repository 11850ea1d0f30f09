/*
 * Reads the isInterlocking flag; optBoolean gives false when the key is missing or not a boolean.
 */
package com.pelnono.entity;

import org.json.JSONObject;

public class IsInterlockingActionResult {

	public IsInterlockingActionResult(final JSONObject json) {
		this.isInterlocking = json.optBoolean("isInterlocking");
	}

	/* アプリ連動状況 */
	private Boolean isInterlocking;

	public Boolean getIsinterlocking() {
		return this.isInterlocking;
	}

}
