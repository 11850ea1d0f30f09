/*
 * Holds the confirm_key string from a JSON response, empty when the key is absent.
 */
package com.pelnono.entity;

import org.json.JSONObject;

public class NewActionResult {

	public NewActionResult(final JSONObject json) {
		this.confirm_key = json.optString("confirm_key");
	}

	/* 新規アカウント登録結果 */
	private String confirm_key;

	public String getConfirm_Key() {
		return confirm_key;
	}

}
