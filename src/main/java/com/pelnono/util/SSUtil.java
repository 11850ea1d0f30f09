package com.pelnono.util;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.syrodex.secondscreen.util.DateFormatUtil;

/**
 * Date helpers of the result entities, handed on to DateFormatUtil. The Calendar is never null:
 * an unreadable source leaves it at the current time.
 */
public class SSUtil {

    /** "yyyyMMddHHmm", a date and a time joined with no separator (e.g. onair_date + onair_start_time). */
    public static Calendar toCalendar(String source) {
        return calendar(DateFormatUtil.parse("yyyyMMddHHmm", source));
    }

    /** "yyyy-MM-dd HH:mm:ss" */
    public static Calendar toCalendarHyphen(String source) {
        return calendar(DateFormatUtil.parse("yyyy-MM-dd HH:mm:ss", source));
    }

    /** The Japanese weekday character, e.g. 月. */
    public static String getDayOfTheWeek(Calendar calendar) {
        return DateFormatUtil.format("E", calendar.getTime());
    }

    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance(Locale.JAPANESE);
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }
}
