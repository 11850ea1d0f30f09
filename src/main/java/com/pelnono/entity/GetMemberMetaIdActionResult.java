/*
 * Holds the ID_LISTS string from a JSON response unchanged, empty when the key is absent.
 */
package com.pelnono.entity;

import org.json.JSONObject;

public class GetMemberMetaIdActionResult {

	public GetMemberMetaIdActionResult(final JSONObject json) {
		this.ID_LISTS = json.optString("ID_LISTS");
	}

	/** ID */
	private String ID_LISTS;

	public String getId_Lists() {
		return this.ID_LISTS;
	}

}
