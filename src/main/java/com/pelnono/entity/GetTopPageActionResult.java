/*
 * Reads the top page program entry from JSON: program texts, an integer interlocking flag and
 * optional upper and lower banners. The start and end are built by joining the air date with the
 * start or end time, parsing the result, and pushing the end to the last millisecond of its
 * minute. The parsing runs inside a single try, and a JSONException logs the error and skips every
 * later step.
 */
package com.pelnono.entity;

import com.pelnono.util.SSUtil;

import java.util.Calendar;

import jp.co.syrodex.secondscreen.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTopPageActionResult {

	/**
	 * Values 0 and 1; getInterlocking_Flag compares the stored flag with 1 directly.
	 */
	public static final int NOT_SYNC = 0;
	public static final int SYNC = 1;

	public GetTopPageActionResult(final JSONObject json) {

		try {
			this.event_id = json.optString("event_id");// テレビ伝.イベントID
			this.onair_date = json.optString("onair_date");// テレビ伝.放送日
			this.onair_end_date = json.optString("onair_end_date");// テレビ伝.放送終了日
			this.onair_start_time = json.optString("onair_start_time");// テレビ伝.放送開始時刻
			this.onair_end_time = json.optString("onair_end_time");// テレビ伝.放送終了時刻
			this.program_name = json.optString("program_name");// テレビ伝.番組名
			this.program_exposition = json.optString("program_exposition");// テレビ伝.番組筆指摘
			this.program_descript = json.optString("program_descript");// テレビ伝.番組概要
			this.program_highlight = json.optString("program_highlight");// テレビ伝.推し
			this.site_id = json.optString("site_id");// テレビ伝.配信先ID
			this.site_url = json.optString("site_url");// テレビ伝.配信先URL
			this.img_url = json.optString("img_url");
			this.upd_date = json.optString("upd_date");
			// optInt gives 0 when the key is missing or not a number, which reads as not
			// interlocking.
			this.interlocking_flag = json.optInt("interlocking_flag");
			// 上バナー
			if(!json.isNull("banner_up")){
				final JSONObject banner_up = (JSONObject) json.get("banner_up");
				this.banner_up_img_url = banner_up.optString("img_url");
				this.banner_up_link = banner_up.optString("link");
			}
			// 下バナー
			if(!json.isNull("banner_down")){
				final JSONObject banner_down = (JSONObject) json.get("banner_down");
				this.banner_down_img_url = banner_down.optString("img_url");
				this.banner_down_link = banner_down.optString("link");
			}

			// 開始日時・終了日時の取得
			setStartMilli(SSUtil.toCalendar(this.onair_date + this.onair_start_time).getTimeInMillis());
			// The end uses onair_end_date, so a program that runs past midnight gets an end on the
			// following day.
			Calendar endCalendar = SSUtil.toCalendar(this.onair_end_date + this.onair_end_time);
			// 秒とミリ秒を指定の分の最後にする
			endCalendar.set(Calendar.SECOND, 59);
			// Example: an end minute of 21:54 becomes 21:54:59.999.
			endCalendar.set(Calendar.MILLISECOND, 999);
			setEndMilli(endCalendar.getTimeInMillis());

		} catch (JSONException e) {
			// Logging ends construction early: fields not yet set keep null or 0.
			LogUtil.e("error", e);
		}

	}

	/** テレビ伝.イベントID */
	private String event_id;
	/** テレビ伝.放送日 */
	private String onair_date;
	/** テレビ伝.放送終了日 */
	private String onair_end_date;
	/** テレビ伝.放送開始時刻 */
	private String onair_start_time;
	/** テレビ伝.放送終了時刻 */
	private String onair_end_time;
	/** テレビ伝.番組名 */
	private String program_name;
	/** テレビ伝.番組筆指摘 */
	private String program_exposition;
	/** テレビ伝.番組概要 */
	private String program_descript;
	/** テレビ伝.推し */
	private String program_highlight;
	/** テレビ伝.配信先ID */
	private String site_id;
	/** テレビ伝.配信先URL */
	private String site_url;
	/** テレビ伝.画像URL */
	private String img_url;
	/** テレビ伝.更新日時 */
	private String upd_date;

	/**
	 * Boxed integer, read through getInterlocking_Flag as a boolean.
	 */
	private Integer interlocking_flag;
	/** 地上波放送開始時刻ミリ秒表現 */
	private long startMilli;
	/** 地上波放送終了時刻ミリ秒表現 */
	private long endMilli;

	private String banner_up_img_url;
	private String banner_up_link;
	private String banner_down_img_url;
	private String banner_down_link;

	public String getEvent_Id() {
		return this.event_id;
	}

	public String getOnair_Date() {
		return this.onair_date;
	}

	public String getOnair_End_Date() {
		return this.onair_end_date;
	}

	public String getOnair_Start_Time() {
		return this.onair_start_time;
	}

	public String getOnair_End_Time() {
		return this.onair_end_time;
	}

	public String getProgram_Name() {
		return this.program_name;
	}

	public String getProgram_Exposition() {
		return this.program_exposition;
	}

	public String getProgram_Descript() {
		return this.program_descript;
	}

	public String getProgram_Highlight() {
		return this.program_highlight;
	}

	public String getSite_Id() {
		return this.site_id;
	}

	public String getSite_Url() {
		return this.site_url;
	}

	public String getImg_Url() {
		return this.img_url;
	}

	public String getUpd_Date() {
		return this.upd_date;
	}

	public boolean getInterlocking_Flag() {
		// True only for the value 1; 0 or any other number gives false.
		return (this.interlocking_flag == 1);
	}

	public String getBanner_Up_Img_Url() {
		return this.banner_up_img_url;
	}

	public String getBanner_Up_Link() {
		return this.banner_up_link;
	}

	public String getBanner_Down_Img_Url() {
		return this.banner_down_img_url;
	}

	public String getBanner_Down_Link() {
		return this.banner_down_link;
	}

	public long getStartMilli() {
		return startMilli;
	}

	public void setStartMilli(long startMilli) {
		this.startMilli = startMilli;
	}

	public long getEndMilli() {
		return endMilli;
	}

	public void setEndMilli(long endMilli) {
		this.endMilli = endMilli;
	}

}
