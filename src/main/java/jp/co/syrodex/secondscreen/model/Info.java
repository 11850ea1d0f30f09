/*
 * Wraps one reply map. Every getter reads through MapUtil.getStringValue, and each date getter
 * parses its own field with that field's pattern, so only the getter that matches the entry's kind
 * is meant to give a date. Parcelling writes the whole map and reads it back as a HashMap using
 * the class's loader.
 */
package jp.co.syrodex.secondscreen.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Map;

import jp.co.syrodex.secondscreen.util.DateFormatUtil;
import jp.co.syrodex.secondscreen.util.MapUtil;

/**
 * A notice (GetNoticeActionResult: publish_date "yyyy-MM-dd HH:mm:ss") or a delivered push
 * (GetDeliveryListActionResult: notice_date "yyyyMMddHHmm"), as the info list shows them.
 */
public class Info implements Parcelable {

    private final Map<String, Object> values;

    public Info(Map<String, Object> values) {
        this.values = values;
    }

    public String getValue(String key) {
        return MapUtil.getStringValue(values, key);
    }

    public Date getPublishDate() {
        return DateFormatUtil.parse("yyyy-MM-dd HH:mm:ss", getValue("publish_date"));
    }

    public Date getNoticeDate() {
        return DateFormatUtil.parse("yyyyMMddHHmm", getValue("notice_date"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Every value must be a type that writeMap accepts, or writing the parcel throws.
        out.writeMap(values);
    }

    public static final Parcelable.Creator<Info> CREATOR = new Parcelable.Creator<Info>() {
        @Override
        @SuppressWarnings("unchecked")
        public Info createFromParcel(Parcel in) {
            return new Info(in.readHashMap(Info.class.getClassLoader()));
        }

        @Override
        public Info[] newArray(int size) {
            return new Info[size];
        }
    };
}
