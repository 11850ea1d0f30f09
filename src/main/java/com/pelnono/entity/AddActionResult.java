/*
 * Holds the total mile value from a JSON response, an empty string when the key is absent.
 */
package com.pelnono.entity;

import org.json.JSONObject;

public class AddActionResult {

	// 合計マイル
	private String total_mile;

	public AddActionResult(final JSONObject json) {
		this.total_mile = json.optString("total_mile");
	}

	public String getTotal_Mile() {
		return total_mile;
	}

}
