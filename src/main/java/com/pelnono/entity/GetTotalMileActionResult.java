/*
 * Holds the entry type and total mile strings from a JSON response, each empty when its key is
 * absent.
 */
package com.pelnono.entity;

import org.json.JSONObject;

public class GetTotalMileActionResult {

	public GetTotalMileActionResult(final JSONObject json) {
		this.entry_type = json.optString("entry_type");
		this.total_mile = json.optString("total_mile");
	}

	/** エントリータイプ */
	private String entry_type;
	/** 合計マイル */
	private String total_mile;

	public String getEntry_Type() {
		return this.entry_type;
	}

	public String getTotal_Mile() {
		return this.total_mile;
	}

}
