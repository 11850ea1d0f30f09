/*
 * Handles the alarm intent that TVAlarmManager schedules and turns it into a notification saying
 * the named program is about to start. It reads the url and program_name extras and builds a
 * PendingIntent that opens BrowserActivity_ with that url and the notification id. It then posts
 * the notification under a random id. An intent with a missing or empty program name ends the
 * handling before any notification is posted.
 */
package jp.co.syrodex.secondscreen.manager.tv.alarm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.common.base.Strings;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.ui.activity.BrowserActivity_;

public class TVAlarmService extends IntentService {

    /**
     * Used both as the wake lock tag and as the log tag.
     */
    static final String TAG = TVAlarmService.class.getSimpleName();
    public static final String INTENT_ACTION_TV_ALARM = "TVAlarmAction";

    // コンストラクタ
    public TVAlarmService() {
        // The name passed to the superclass labels the worker thread on which IntentService
        // handles intents one at a time.
        super(TVAlarmService.class.getSimpleName());
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        //スリープ状態に関わらない、完全なWakeLock
        int wakeLockLevel =
                PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(wakeLockLevel, TAG);
        wakeLock.acquire();

        wakeLock.release();


        // A random non-negative id keeps successive notifications from replacing one another; it
        // also goes to the activity as a string extra.
        final int abs_notificationId = Math.abs((int) (Math.random() * Integer.MAX_VALUE));


        Context context = getApplicationContext();

        Intent notificationIntent = new Intent(context, BrowserActivity_.class);
        notificationIntent.putExtra("url", intent.getStringExtra("url"));
        notificationIntent.putExtra("notification_id", abs_notificationId + "");
        // A separate random request code makes each PendingIntent distinct, so one notification's
        // url extra is not reused by another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, Math.abs((int) (Math.random() * Integer.MAX_VALUE)), notificationIntent, 0);

        Log.d(TAG, "AlarmURL = " + intent.getStringExtra("url"));

        String programName = intent.getStringExtra("program_name");
        if (Strings.isNullOrEmpty(programName)) {
            return;
        }

        String ticker            = programName + "の放送がまもなく始まります";
        String notificationTitle = programName;
        String notificationText  = "まもなく放送が始まります";

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_notification);

        // DEFAULT_ALL adds the default sound, vibration and lights, and auto-cancel dismisses the
        // notification when it is tapped.
        Notification notification = new NotificationCompat.Builder(context)
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.icon_notification)
                .setWhen(System.currentTimeMillis())
                .setTicker(ticker)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build();

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(abs_notificationId, notification);
    }

}
