/*
 * Reads one TV guide program from JSON into string fields and derives its start and end in epoch
 * milliseconds. The start is the air date joined with the start time. The end is the end date
 * joined with the end time, pushed to the last millisecond of its minute. From these it gives the
 * program length and a request start four minutes early, in seconds. getDateKey works separately
 * from start_date_time, not from the on-air fields.
 */
package com.pelnono.entity;

import com.pelnono.util.SSUtil;

import java.util.Calendar;

import jp.co.syrodex.secondscreen.manager.tv.DateTimeManager;
import jp.co.syrodex.secondscreen.util.DateFormatUtil;

import org.json.JSONObject;

public class GetTvGuideActionResult {

	public GetTvGuideActionResult(final JSONObject json) {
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
		this.img_url = json.optString("img_url");// テレビ伝.画像URL
		this.upd_date = json.optString("upd_date");// テレビ伝.更新日時
		// start_date_time and end_date_time are kept apart from the on-air date and time pairs;
		// only getDateKey reads start_date_time.
		this.start_date_time = json.optString("start_date_time");// テレビ伝.開始日時
		this.end_date_time = json.optString("end_date_time");// テレビ伝.終了日時

		// 開始日時・終了日時の取得
		setStartMilli(SSUtil.toCalendar(this.onair_date + this.onair_start_time).getTimeInMillis());
		Calendar endCalendar = SSUtil.toCalendar(this.onair_end_date + this.onair_end_time);
		// 秒とミリ秒を指定の分の最後にする
		endCalendar.set(Calendar.SECOND, 59);
		// Example: an end minute of 20:54 becomes 20:54:59.999.
		endCalendar.set(Calendar.MILLISECOND, 999);
		setEndMilli(endCalendar.getTimeInMillis());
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
	/** テレビ伝.開始日時 */
	private String start_date_time;
	/** テレビ伝.終了日時 */
	private String end_date_time;
	
	/** 地上波放送開始時刻ミリ秒表現 */
	private long startMilli;
	/** 地上波放送終了時刻ミリ秒表現 */
	private long endMilli;
	/** .画像取得中にタイムライン上に表示される擬似ピクセル横幅(dp) */
	public double estimatedScale;

	public String getStart_date_time() {
		return start_date_time;
	}
	
	public String getEnd_date_time() {
		return end_date_time;
	}
	
	/**
	 * Parses start_date_time with the pattern yyyyMMddHHmm, passes the result to
	 * DateTimeManager.getTvDate, and returns DateTimeManager.getDateKey of that date.
	 */
	public String getDateKey() {
		// 開始日時が属する放送日のキー
		return DateTimeManager.getDateKey(DateTimeManager.getTvDate(DateFormatUtil.parse("yyyyMMddHHmm", getStart_date_time())));
	}
	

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

	// 番組尺
	public long getDuration() {
		// Example: with a start of 20:00:00.000 and an end minute of 20:54, the end is
		// 20:54:59.999, so this gives 3,299,999 ms.
		return getEndMilli() - getStartMilli();
	}

	// 番組リスト取得api引数　開始の四分前(秒単位)
	public long getTimeIntervalFrom() {
		// Integer division drops the milliseconds before 240 seconds are subtracted. Example: a
		// startMilli of 1,000,000,500 gives 1,000,000 - 240 = 999,760.
		return (getStartMilli() / 1000) - (4 * 60);
	}
	
	

}
