/*
 * Reads one notice from JSON and converts its publish date and publish window into epoch
 * milliseconds. It is a NoticeListItem that reports item type ITEM_TYPE_01_02. All three dates are
 * parsed with the pattern yyyy-MM-dd HH:mm:ss, and the end of the window is moved to the last
 * millisecond of its minute. A parse failure stops the conversions at that point, and the object
 * is still built.
 */
package com.pelnono.entity;

import com.pelnono.notice.NoticeListItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class GetNoticeActionResult extends NoticeListItem {

	public GetNoticeActionResult(final JSONObject json) {

		this.notice_id = json.optString("notice_id");
		this.publish_type = json.optString("publish_type");
		this.title = json.optString("title");
		this.publish_date = json.optString("publish_date");
		this.publish_from_date = json.optString("publish_from_date");
		this.publish_to_date = json.optString("publish_to_date");
		this.detail = json.optString("detail");
		// The JSON key picture_url is stored in the field pucture_url and read back through
		// getPucture_Url.
		this.pucture_url = json.optString("picture_url");
		// The JSON key url feeds detail_url, which getDetailUrl returns.
		this.detail_url = json.optString("url");

		// Expects text such as 2015-04-01 09:30:00; an empty string, from a missing key, fails to
		// parse.
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPANESE);
		// 配信日付・配信開始日時ミリ秒表現・配信終了日時ミリ秒表現の取得
		try {
			// One calendar is reused for all three dates; each setTime overwrites the previous
			// value.
			final Calendar calendar = Calendar.getInstance(Locale.JAPANESE);

			calendar.setTime(format.parse(this.publish_date));
			this.publish_dateMilli = calendar.getTimeInMillis();

			// If publish_date fails to parse, this and the following steps are skipped, so
			// startMilli and endMilli stay at 0; a failure here leaves only endMilli at 0.
			calendar.setTime(format.parse(this.publish_from_date));
			this.startMilli = calendar.getTimeInMillis();

			calendar.setTime(format.parse(this.publish_to_date));
			// Example: a to-date of 2015-04-01 18:00:00 gives an end of 18:00:59.999, so the last
			// minute counts as inside the window.
			calendar.set(Calendar.SECOND, 59);
			calendar.set(Calendar.MILLISECOND, 999);
			this.endMilli = calendar.getTimeInMillis();
		} catch (ParseException e) {
			// The failure is only printed; fields set before it keep their values.
			e.printStackTrace();
		}

	}

	/** お知らせID */
	private String notice_id;
	/** 配信種別 */
	private String publish_type;
	/** タイトル */
	private String title;
	/** 配信日付 */
	private String publish_date;
	/** 配信開始日時 */
	private String publish_from_date;
	/** 配信終了日時 */
	private String publish_to_date;
	/** 詳細文 */
	private String detail;
	/** 画像URL */
	private String pucture_url;
	private long publish_dateMilli;
	private long startMilli;
	private long endMilli;
	private String detail_url;

	public String getNotice_Id() {
		return this.notice_id;
	}

	public String getPublish_Type() {
		return this.publish_type;
	}

	public String getTitle() {
		return this.title;
	}

	public String getPublish_Date() {
		return this.publish_date;
	}

	public String getPublish_From_Date() {
		return this.publish_from_date;
	}

	public String getPublish_To_Date() {
		return this.publish_to_date;
	}

	public String getDetail() {
		return this.detail;
	}

	public String getPucture_Url() {
		return this.pucture_url;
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

	public long getPublish_dateMilli() {
		return publish_dateMilli;
	}

	public void setPublish_dateMilli(long publish_dateMilli) {
		this.publish_dateMilli = publish_dateMilli;
	}

	public String getDetailUrl() {
		return detail_url;
	}

	@Override
	public int getItemType() {
		// Tells list code to treat notices as type 01/02 items.
		return ITEM_TYPE_01_02;
	}

}
