/*
 * Reads one header notice from JSON and turns its publish window into epoch milliseconds. The
 * start is the parsed from-date as is. The end is pushed to the last millisecond of its minute, so
 * a notice stays inside the window for the whole final minute.
 */
package com.pelnono.entity;

import com.pelnono.util.SSUtil;

import java.util.Calendar;

import org.json.JSONObject;

public class GetHeaderActionResult {

	public GetHeaderActionResult(final JSONObject json) {

		this.header_id = json.optString("header_id");
		this.interlocking_flag = json.optString("interlocking_flag");
		this.publish_from_date = json.optString("publish_from_date");
		this.publish_to_date = json.optString("publish_to_date");
		this.header = json.optString("header");

		// 開始日時・終了日時の取得
		setStartMilli(SSUtil.toCalendarHyphen(this.publish_from_date).getTimeInMillis());
		// Example: a to-date at minute 10:30 becomes 10:30:59.999, so a check such as now <=
		// endMilli still holds at 10:30:45.
		Calendar endCalendar = SSUtil.toCalendarHyphen(this.publish_to_date);
		// 秒とミリ秒を指定の分の最後にする
		endCalendar.set(Calendar.SECOND, 59);
		endCalendar.set(Calendar.MILLISECOND, 999);
		setEndMilli(endCalendar.getTimeInMillis());

	}

	/** ヘッダーお知らせID */
	private String header_id;
	/** 連動フラグ */
	private String interlocking_flag;
	/** 公開開始日付 */
	private String publish_from_date;
	/** 公開終了日付 */
	private String publish_to_date;
	/** ヘッダーお知らせ */
	private String header;
	/** 公開開始日時ミリ秒表現 */
	private long startMilli;
	/** 公開終了日時ミリ秒表現 */
	private long endMilli;

	public String getHeader_Id() {
		return this.header_id;
	}

	public String getInterlocking_Flag() {
		return this.interlocking_flag;
	}

	public String getPublish_From_Date() {
		return this.publish_from_date;
	}

	public String getPublish_To_Date() {
		return this.publish_to_date;
	}

	public String getHeader() {
		return this.header;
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
