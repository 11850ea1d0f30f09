package jp.co.syrodex.secondscreen.manager.tv;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.syrodex.secondscreen.util.DateFormatUtil;

/**
 * 日時管理クラス
 */
public class DateTimeManager {

    /**
     * サーバ日時
     */
    static Date sServerDateTime;
    /**
     * オフセットベース（同期時の端末起動経過時間）
     */
    static long sDateTimeOffsetBase;

    /**
     * 現在日時を取得
     *
     * @return 現在日時
     */
    public static Date getCurrentDateTime() {
        // Until sync has been called there is no server time, and callers get null.
        if(sServerDateTime == null) {
            return null;
        }

        // Elapsed time since sync, measured on the same elapsed realtime clock as sDateTimeOffsetBase.
        // Example: synced at elapsed realtime 10000 ms and read at 70000 ms gives the server time plus 60 s.
        long offset = SystemClock.elapsedRealtime() - sDateTimeOffsetBase;
        Calendar cal = Calendar.getInstance(Locale.JAPANESE);
        cal.setTime(sServerDateTime);
        cal.add(Calendar.MILLISECOND, (int)offset);
        return cal.getTime();
    }

    /**
     * サーバ日時に同期する
     */
    public static void sync(Date date) {
        // The base and the date must be set together; getCurrentDateTime adds the realtime elapsed
        // since this base to the date.
        sDateTimeOffsetBase = SystemClock.elapsedRealtime();
        sServerDateTime = date;
    }

    /**
     * 日付を取得（午前4時で切替）
     *
     * @param date 日時
     * @return 切替処理後日時
     */
    public static Date getTvDate(Date date) {
        Calendar cal = Calendar.getInstance(Locale.JAPANESE);
        cal.setTime(date);
        // 午前4時より前は前日データとする
        if(cal.get(Calendar.HOUR_OF_DAY) < 4) {
            // The broadcast day runs from 04:00 to 04:00. 2014/03/04 02:30 maps to 2014/03/03
            // 04:00, and 2014/03/04 10:00 maps to 2014/03/04 04:00.
            cal.add(Calendar.DATE,  -1);
        }
        cal.set(Calendar.HOUR_OF_DAY, 4);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 日付キーを取得
     *
     * @param date 日時
     * @return 日付キー
     */
    public static String getDateKey(Date date) {
        if(date == null) {
            return null;
        }

        // Month and day only, with no year, so the same date in different years gives the same
        // key, e.g. "0303".
        return DateFormatUtil.format("MMdd", date);
    }

    /**
     * Calendar.add同等の計算を行う
     *
     * @param date 基準日時
     * @param calendarType Calendar型の値
     * @param addValue 加算する数値
     * @return 計算後の日時
     */
    public static Date add(Date date, int calendarType, int addValue) {
        Calendar cal = Calendar.getInstance(Locale.JAPANESE);
        cal.setTime(date);
        cal.add(calendarType, addValue);
        return cal.getTime();
    }

    /**
     * 日単位計算
     *
     * @param date 基準日時
     * @param value 数値
     * @return 計算後の日時
     */
    public static Date addDate(Date date, int value) {
        return add(date, Calendar.DATE, value);
    }

    /**
     * 時単位計算
     *
     * @param date 基準日時
     * @param value 数値
     * @return 計算後の日時
     */
    public static Date addHour(Date date, int value) {
        return add(date, Calendar.HOUR_OF_DAY, value);
    }

    /**
     * 今週の月曜日の日付を求める
     *
     * @return 月曜日の日付
     */
    public static Date getMondayOfThisWeek() {
        Calendar cal = Calendar.getInstance(Locale.JAPANESE);
        // Uses the device clock, not getCurrentDateTime, and keeps the current time of day.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        // 曜日番号を取得（日曜：1 <-> 土曜：7）
        switch(dayOfWeek) {

        case Calendar.MONDAY: // 月曜日だった場合
            // 何もしない
            break;

        case Calendar.SUNDAY: // 日曜日の場合
            // Calendarの日曜日は日付上で一週間の最終日に当たるため
            // 月曜日とするためには6日戻す
            cal.add(Calendar.DATE, -6);
            break;

        default: // それ以外の場合
            // 月曜日とするためには dayOfWeek の値を引く
            int subractValue = Calendar.MONDAY - dayOfWeek;
            cal.add(Calendar.DATE, subractValue);
            break;
        }

        return cal.getTime();
    }

    /**
     * 2つの日時の間にあるか判定する
     * 2つの日時のうち、日時メインは、早い方（before）とし、サブは遅い方（after）とする
     * ＜例＞
     * メイン：2014/03/03 04:00:00
     * サブ：2014/03/04 04:00:00
     *
     * 評価対象：2014/03/03 04:00:00 or 2014/03/03 10:00:00 → true
     * 評価対象：2014/03/04 04:00:00 → false
     *
     * ※メイン、サブ、▽評価対象の比較には時分秒まで含める
     *
     * @param date 日時（メイン）
     * @param subDate 日時（サブ）
     * @param comparison 日時（▽評価対象）
     * @return 判定結果
     */
    public static boolean isBetween(Date date, Date subDate, Date comparison) {
        if(date == null || subDate == null || comparison == null) {
            return false;
        }

        // メイン日時に等しい日時の場合はtrue返す
        if(date.compareTo(comparison) == 0) {
            return true;
        }

        // 2つの日時の間チェック
        if(comparison.after(date) && comparison.before(subDate)) {
            return true;
        }

        return false;
    }
}
