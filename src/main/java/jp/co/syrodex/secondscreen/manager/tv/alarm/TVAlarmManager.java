/*
 * Schedules a reminder five minutes before a TV program starts, adds it to the device calendar as
 * an event, and keeps the list of scheduled alarms stored as JSON in shared preferences. setAlarm
 * and cancelAlarm each update three places in turn: the system AlarmManager through a
 * PendingIntent aimed at TVAlarmService, the calendar provider, and the alarm list. The list is
 * read from preferences once into the static sAlarmCache. Every write goes through setTvAlarms,
 * which saves the JSON and replaces the cache. setAlarm and cancelAlarm cast the Context to
 * Activity, so any other kind of Context makes the cast throw.
 */
package jp.co.syrodex.secondscreen.manager.tv.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelnono.util.SharedpreferencesManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.syrodex.secondscreen.model.TVAlarm;
import jp.co.syrodex.secondscreen.util.LogUtil;

/**
 * TVAlarmManager
 *
 */
public class TVAlarmManager {

    /**
     * アラーム一覧のキャッシュ
     */
    private static List<TVAlarm> sAlarmCache = null;


    /**
     * リセット
     */
    public static void reset(Context context) {
        for (TVAlarm alarm : getTvAlarms()) {
            cancelAlarm(context, alarm);
        }

        //アラームリストを初期化する
        setTvAlarms(new ArrayList<TVAlarm>());
    }


    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Every alarm uses the same request code, so alarms are told apart by the intent type, which
     * is set to the event id. PendingIntent matching compares action, type and component but
     * ignores extras. The same event id therefore rebuilds the same PendingIntent, which lets
     * cancelAlarm cancel it, and FLAG_UPDATE_CURRENT replaces its extras.
     */
    private static PendingIntent getPendingIntent(Context context, TVAlarm alarm) {
        Intent intent = new Intent(context, TVAlarmService.class);
        intent.setAction(TVAlarmService.INTENT_ACTION_TV_ALARM);
        intent.setType(alarm.getValue("event_id"));
        intent.putExtra("event_id", alarm.getValue("event_id"));
        intent.putExtra("start_date_time", alarm.getValue("start_date_time"));
        intent.putExtra("program_name", alarm.getValue("program_name"));
        intent.putExtra("url", alarm.getValue("url"));
        return PendingIntent.getService(context, 1073741824, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * アラーム登録
     *
     * @param context
     * @param alarm
     */
    public static void setAlarm(Context context, TVAlarm alarm) {
        //番組開始時間の5分前に登録するが、登録時点が既に番組開始時間5分前の場合は処理しない。
        if (alarm.getStartDateTime().getTime() < System.currentTimeMillis() + 300000L) {
            // Example: a program starting four minutes from now fails the check, because its start
            // is less than now + 300000 ms. Nothing is scheduled, added to the calendar or stored.
            return;
        }

        PendingIntent alarmSender = getPendingIntent(context, alarm);

        //アラームを登録
        Calendar startTime = Calendar.getInstance(Locale.JAPANESE);
        startTime.setTime(alarm.getStartDateTime());
        // The alarm fires at start minus five minutes; RTC_WAKEUP uses wall-clock time and wakes
        // the device.
        startTime.add(Calendar.MINUTE, -5);
        getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), alarmSender);

        // カレンダーへ登録
        alarm.setUri(addToCalendar((Activity)context, alarm));

        // アラームのリストに保存する
        List<TVAlarm> alarms = getTvAlarms();
        // Nothing here checks for duplicates, so setting the same alarm twice stores it twice.
        alarms.add(alarm);
        setTvAlarms(alarms);
    }

    /**
     * アラーム登録解除
     *
     * @param context
     * @param alarm
     */
    public static void cancelAlarm(Context context, TVAlarm alarm) {
        // Cancelling works on a rebuilt PendingIntent that matches the one set for the same event
        // id.
        getAlarmManager(context).cancel(getPendingIntent(context, alarm));

        // カレンダーから削除
        removeFromCalendar((Activity)context, alarm);

        // アラームのリストから削除
        List<TVAlarm> alarms = getTvAlarms();
        // remove here and contains in isAlarmSet both depend on TVAlarm.equals; remove drops only
        // the first matching entry.
        alarms.remove(alarm);
        setTvAlarms(alarms);
    }

    /**
     * 指定のアラームが登録済みかを返す
     *
     * @param alarm
     * @return boolean 指定のアラームが登録済みかどうか
     */
    public static boolean isAlarmSet(TVAlarm alarm) {
        List<TVAlarm> alarms = getTvAlarms();
        if (alarms.contains(alarm)) {
            return true;
        }
        return false;
    }

    /**
     * アラーム一覧を取得する（キャッシュがある場合はキャッシュから取得）
     */
    public static List<TVAlarm> getTvAlarms() {
        // The first call parses the stored JSON. Later calls return the same mutable list, so a
        // caller that changes it also changes the cache.
        if (sAlarmCache == null) {
            String jsonAlarms = SharedpreferencesManager.getIncetance().getTvAlarms();
            if (Strings.isNullOrEmpty(jsonAlarms)) {
                // When nothing is stored, the result is an empty list, not null.
                sAlarmCache = new ArrayList<>();
            } else {
                Gson gson = new Gson();
                Type listType = new TypeToken<List<TVAlarm>>() {}.getType();
                List<TVAlarm> alarmList = gson.fromJson(jsonAlarms, listType);
                // The parsed alarms are copied into a fresh ArrayList, which becomes the cache.
                sAlarmCache = new ArrayList<>(alarmList);
            }
        }
        return sAlarmCache;
    }

    /**
     * アラーム一覧を保存する
     *
     * @param alarms
     */
    private static void setTvAlarms(List<TVAlarm> alarms) {
        Gson gson = new Gson();
        String jsonAlarms = gson.toJson(alarms);
        SharedpreferencesManager.getIncetance().setTvAlarms(jsonAlarms);
        // The list passed in becomes the cache itself, so getTvAlarms returns this same object
        // from now on.
        sAlarmCache = alarms;
    }

    /**
     * 5分前のアラームを削除する
     * @param context
     */
    public static void refreshTvAlarms(Context context) {
        // The copy lets the loop walk a snapshot while cancelAlarm edits the cached list.
        List<TVAlarm> sourceList = new ArrayList<>(getTvAlarms());
        List<TVAlarm> updateList = new ArrayList<>();
        for (TVAlarm alarm : sourceList) {
            // This is the same five-minute rule as setAlarm: an alarm starting at now + 4 minutes
            // is cancelled, and one at now + 6 minutes is kept.
            if (alarm.getStartDateTime().getTime() < System.currentTimeMillis() + 300000L) {
                //5分前だったら消す
                cancelAlarm(context, alarm);
            } else {
                updateList.add(alarm);
            }
        }
        // If nothing was dropped, the stored list is left as it is.
        if (sourceList.size() != updateList.size()) {
            //数が変わったので保存しなおす
            setTvAlarms(updateList);
        }
    }

    /**
     * カレンダーに登録
     *
     * @param activity 追加先カレンダーのあるアクティビティ、追加先カレンダーのアカウントを宣言しているアクティビティ
     * @param alarm 登録するアラーム
     * @return　カレンダーに登録した値のuri
     */
    private static Uri addToCalendar(Activity activity, TVAlarm alarm) {
        long startTime = alarm.getStartDateTime().getTime();
        // The event lasts five minutes, ending 300 * 1000 ms after the start.
        long endTime = alarm.getStartDateTime().getTime() + (300 * 1000);
        ContentResolver cr = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, startTime);
        values.put(CalendarContract.Events.DTEND, endTime);
        values.put(CalendarContract.Events.TITLE, alarm.getValue("program_name"));
        values.put(CalendarContract.Events.DESCRIPTION, "");
        // Events are always written to calendar id 1.
        values.put(CalendarContract.Events.CALENDAR_ID, 1);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getTimeZone("Asia/Tokyo").getID());
        // The returned row URI is stored on the alarm so removeFromCalendar can delete the same
        // event later.
        return cr.insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /**
     * カレンダーから削除
     *
     * @param activity
     * @param alarm 削除するアラーム
     */
    private static void removeFromCalendar(Activity activity, TVAlarm alarm) {
        try {
            Uri uri = alarm.getUri();
            // An alarm without a URI has no calendar row to delete.
            if (uri == null) {
                return;
            }
            ContentResolver cr = activity.getContentResolver();
            cr.delete(uri, null, null);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

}
