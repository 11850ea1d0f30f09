/*
 * Reads one delivery entry from JSON into string fields and converts its notice date into epoch
 * milliseconds. As a NoticeListItem it reports item type ITEM_TYPE_03, which sets it apart from
 * the notice entries that report ITEM_TYPE_01_02.
 */
package com.pelnono.entity;

import com.pelnono.notice.NoticeListItem;
import com.pelnono.util.SSUtil;

import org.json.JSONObject;

public class GetDeliveryListActionResult extends NoticeListItem {

	public GetDeliveryListActionResult(final JSONObject json) {

		this.site_id = json.optString("site_id");
		this.real_time = json.optString("real_time");
		this.title = json.optString("title");
		this.program_name = json.optString("program_name");
		this.notice_date = json.optString("notice_date");
		this.url = json.optString("url");
		// The millisecond value is fixed here from whatever SSUtil.toCalendar parses out of
		// notice_date; setNotice_date_Milli can replace it later without touching the string.
		this.notice_date_Milli = SSUtil.toCalendar(this.notice_date).getTimeInMillis();

	}

	/** サイトID */
	private String site_id;
	/** 放送同期フラグ */
	private String real_time;
	/** タイトル */
	private String title;
	/** 番組名称 */
	private String program_name;
	/** 配信日付 */
	private String notice_date;
	/** 詳細URL */
	private String url;
	/**
	 * Epoch milliseconds derived from notice_date in the constructor.
	 */
	private long notice_date_Milli;

	public String getSite_Id() {
		return this.site_id;
	}

	public String getReal_Time() {
		return this.real_time;
	}

	public String getTitle() {
		return this.title;
	}

	public String getProgram_Name() {
		return this.program_name;
	}

	public String getNotice_Date() {
		return this.notice_date;
	}

	public String getUrl() {
		return this.url;
	}

	public long getNotice_date_Milli() {
		return this.notice_date_Milli;
	}

	public void setNotice_date_Milli(long notice_date_Milli) {
		this.notice_date_Milli = notice_date_Milli;
	}

	@Override
	public int getItemType() {
		// Tells list code to treat this entry as a type 03 item.
		return ITEM_TYPE_03;
	}

}
