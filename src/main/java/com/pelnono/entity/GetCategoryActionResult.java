/*
 * Copies every top-level key of a JSON object into a TreeMap of string values, so getMap iterates
 * in ascending key order.
 */
package com.pelnono.entity;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class GetCategoryActionResult {

	/** カテゴリ名称 */
	private Map<String, String> map = new TreeMap<String, String>();

	public GetCategoryActionResult(final JSONObject json) {
		this.map.clear();
		Iterator<String> iterator = json.keys();
		String key;
		while (iterator.hasNext()) {
			key = iterator.next();
			// optString turns non-string values into their text form, so a number or nested object
			// is still stored as a string.
			this.map.put(key, json.optString(key));
		}
	}

	public Map<String, String> getMap() {
		return this.map;
	}

}
