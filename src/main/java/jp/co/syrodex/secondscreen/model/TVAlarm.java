package jp.co.syrodex.secondscreen.model;

import android.net.Uri;

import java.util.Date;
import java.util.Map;

import jp.co.syrodex.secondscreen.util.DateFormatUtil;

/**
 * A programme alarm (event_id, start_date_time "yyyyMMddHHmm", program_name, url), saved by
 * TVAlarmManager as Gson JSON: hence only strings, the calendar entry's URI included. Two alarms
 * for the same event_id are equal.
 */
public class TVAlarm {

    private Map<String, String> values;
    private String uri;

    public TVAlarm(Map<String, String> values) {
        this.values = values;
    }

    public String getValue(String key) {
        return values.get(key);
    }

    public Date getStartDateTime() {
        return DateFormatUtil.parse("yyyyMMddHHmm", getValue("start_date_time"));
    }

    public Uri getUri() {
        return uri == null ? null : Uri.parse(uri);
    }

    public void setUri(Uri uri) {
        this.uri = uri == null ? null : uri.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TVAlarm && getValue("event_id") != null && getValue("event_id").equals(((TVAlarm) o).getValue("event_id"));
    }

    @Override
    public int hashCode() {
        return getValue("event_id") == null ? 0 : getValue("event_id").hashCode();
    }
}
