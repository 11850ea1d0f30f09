/*
 * Holds one on-air entry read from JSON: event id, air date, program name, image URL and mile
 * count. Each value is kept as a string, empty when its key is absent.
 */
package com.pelnono.entity;

import org.json.JSONObject;

public class GetOnAirActionResult {

	public GetOnAirActionResult(final JSONObject json) {

		this.event_id = json.optString("event_id");// テレビ伝.イベントID
		this.onair_date = json.optString("onair_date");// テレビ伝.放送日
		this.program_name = json.optString("program_name");// テレビ伝.番組名
		this.img_url = json.optString("img_url");
		// The mile count stays a string; callers must parse it themselves before doing arithmetic.
		this.mile = json.optString("mile");

	}

	/** テレビ伝.イベントID */
	private String event_id;
	/** テレビ伝.放送日 */
	private String onair_date;
	/** テレビ伝.番組名 */
	private String program_name;
	/** テレビ伝.画像URL */
	private String img_url;
	/** マイル数 */
	private String mile;

	public String getEvent_Id() {
		return this.event_id;
	}

	public String getOnair_Date() {
		return this.onair_date;
	}

	public String getProgram_Name() {
		return this.program_name;
	}

	public String getImg_Url() {
		return this.img_url;
	}

	public String getMile() {
		return this.mile;
	}

}
