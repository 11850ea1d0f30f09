/*
 * Feeds push messages into the app's receivers and checks where each one ends up. With the shell
 * in front and its messaging token registered, an FCM message of kind "2" starts
 * CallDialogActivity_. After the shell is paused and stopped, kind "1" posts a notification that
 * opens MainActivity_. A legacy C2DM broadcast is handed to GcmIntentService, which is run by hand
 * and posts a disaster notification. In both paths, extras "3" and "7" carry the text and the
 * kind. The steps share the application's started-activity and started-service queues, so their
 * order matters.
 */
package jp.co.syrodex.secondscreen.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity_;
import jp.co.syrodex.secondscreen.ui.activity.CallDialogActivity_;
import jp.co.syrodex.secondscreen.ui.activity.MainActivity_;

/** A push becomes a dialog over the app when it is in front, else a notification opening the app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void pushIsDialogInFrontAndNotificationOtherwise() throws Exception {
        AppTestSupport.startBackend();
        AppTestSupport.registerMember();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The app in front registers its token at the stand-in; a disaster push then opens the dialog.
        ActivityController<AppActivity_> front = Robolectric.buildActivity(AppActivity_.class).setup();
        // A one-element array lets the success lambda store the token.
        String[] token = new String[1];
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(result -> token[0] = result.getToken());
        // Waits, at most 500 rounds of 10 ms, until the token reported by FirebaseInstanceId
        // equals the one PersistentManager saved, so the shell has finished registering before any
        // push arrives.
        for (int i = 0; i < 500 && (token[0] == null || !token[0].equals(PersistentManager.getRegId())); i++) {
            AppTestSupport.idle();
            Thread.sleep(10);
        }
        assertEquals(token[0], PersistentManager.getRegId());
        fcm("2", "津波注意報");
        Intent dialog = started(app, CallDialogActivity_.class.getName());
        assertEquals("防災情報", dialog.getStringExtra("title"));
        assertEquals("津波注意報", dialog.getStringExtra("message"));

        // FCM with the app left: a programme notice opening MainActivity_.
        front.pause().stop();
        fcm("1", "新番組のお知らせ");
        // Takes the first active notification as the one this push posted.
        Notification notice = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("番組更新情報", shadowOf(notice).getContentTitle());
        assertEquals("新番組のお知らせ", shadowOf(notice).getContentText());
        assertEquals(MainActivity_.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

        // Legacy GCM through its receiver: a disaster message.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("3", "大雨警報").putExtra("7", "2"));
        // The broadcast is delivered on the main looper, so the looper is idled before the started
        // service is checked.
        AppTestSupport.idle();
        Intent wakeful = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), wakeful.getComponent().getClassName());
        // onHandleIntent is run directly with the exact intent the receiver started.
        Robolectric.buildService(GcmIntentService.class, wakeful).create().get().onHandleIntent(wakeful);
        Notification disaster = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("防災情報", shadowOf(disaster).getContentTitle());
        assertEquals(MainActivity_.class.getName(), shadowOf(disaster.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Builds the intent a messaging event would carry and runs FcmListenerService through
     * onStartCommand with start id 1, then idles so its posted work runs.
     */
    private static void fcm(String kind, String text) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "000000000000")
                .putExtra("3", text).putExtra("7", kind);
        Robolectric.buildService(FcmListenerService.class, message).create().startCommand(0, 1);
        AppTestSupport.idle();
    }

    private static Intent started(Application app, String activity) {
        // Drains the started-activity queue, skipping entries with no component or another class;
        // skipped entries are consumed, so later calls will not see them.
        for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
            if (intent.getComponent() != null && activity.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(activity + " not started");
    }
}
