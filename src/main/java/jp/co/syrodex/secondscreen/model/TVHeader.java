/*
 * Reads a header notice's fields from its reply map on demand; nothing is cached, so each call
 * parses the map again and reads the clock again.
 */
package jp.co.syrodex.secondscreen.model;

import java.util.Date;
import java.util.Map;

import jp.co.syrodex.secondscreen.manager.tv.DateTimeManager;
import jp.co.syrodex.secondscreen.util.DateFormatUtil;
import jp.co.syrodex.secondscreen.util.MapUtil;

/**
 * A header notice (the fields of GetHeaderActionResult): published from publish_from_date to the
 * last millisecond of the minute of publish_to_date, both "yyyy-MM-dd HH:mm:ss".
 */
public class TVHeader {

    private final Map<String, Object> values;

    public TVHeader(Map<String, Object> values) {
        this.values = values;
    }

    public String getHeaderId() {
        return MapUtil.getStringValue(values, "header_id");
    }

    public String getHeaderText() {
        return MapUtil.getStringValue(values, "header");
    }

    public boolean isInterlocking() {
        // Only the exact string "1" counts; "0", a missing flag or any other value gives false.
        return "1".equals(MapUtil.getStringValue(values, "interlocking_flag"));
    }

    public boolean isNowOnPublish() {
        Date from = DateFormatUtil.parse("yyyy-MM-dd HH:mm:ss", MapUtil.getStringValue(values, "publish_from_date"));
        // The end is read to the minute and then stretched by 59999 ms, so 12:30 covers
        // 12:30:00.000 to 12:30:59.999; a null end returns false before isBetween is asked.
        Date to = DateFormatUtil.parse("yyyy-MM-dd HH:mm", MapUtil.getStringValue(values, "publish_to_date"));
        Date now = DateTimeManager.getCurrentDateTime();
        // When DateTimeManager has no current time, the device clock is used instead.
        return to != null && DateTimeManager.isBetween(from, new Date(to.getTime() + 59999), now != null ? now : new Date());
    }
}
