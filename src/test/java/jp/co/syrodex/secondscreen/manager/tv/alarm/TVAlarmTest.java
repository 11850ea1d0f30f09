/*
 * Sets a TV-guide alarm through the real UI and follows it through to the notification. The test
 * clears cached alarms, grants calendar permissions, waits for the loading HUD to go, opens the
 * guide, and collects the visible alarm buttons. It clicks until exactly one alarm exists. It then
 * checks that AlarmManager holds the trigger, fires it, runs the started TVAlarmService by hand,
 * and reads the posted notification and its intent. find walks the view tree depth first, parent
 * before children.
 */
package jp.co.syrodex.secondscreen.manager.tv.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.model.TVAlarm;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity_;
import jp.co.syrodex.secondscreen.ui.activity.BrowserActivity_;

/** An alarm set in the TV guide fires TVAlarmService at its time (5 minutes before the start); its notice opens the programme page. */
@RunWith(RobolectricTestRunner.class)
public class TVAlarmTest {

    @Test
    public void alarmFromTheGuideFiresAndItsNoticeOpensTheProgrammePage() throws Exception {
        AppTestSupport.startBackend();
        AppTestSupport.registerMember();
        AppActivity_ app = Robolectric.buildActivity(AppActivity_.class).setup().get();
        // Iterates over a copy, since cancelAlarm may change the cached list while the loop runs.
        for (TVAlarm left : new ArrayList<>(TVAlarmManager.getTvAlarms())) {
            TVAlarmManager.cancelAlarm(app, left); // the list is cached in a static field other tests may have filled
        }
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Polls up to 500 times with 10 ms sleeps until the HUD is hidden, so the footer tap is
        // not ignored.
        for (int i = 0; i < 500 && ContextManager.isHUDVisible(app); i++) {
            AppTestSupport.idle();
            Thread.sleep(10);
        }
        app.findViewById(R.id.footer_btn_tv_guide).performClick();
        List<View> buttons = new ArrayList<>();
        // The guide table fills asynchronously; the search repeats until at least one shown alarm
        // button exists, or about 5 s pass.
        for (int i = 0; i < 500 && buttons.isEmpty(); i++) {
            AppTestSupport.idle();
            Thread.sleep(10);
            find(app.getWindow().getDecorView(), R.id.fragment_tvguide_table_cell_btn_alarm, buttons);
        }
        for (View button : buttons) {
            // Clicking stops once the list is non-empty, so exactly one alarm results even if an
            // earlier button set nothing.
            if (TVAlarmManager.getTvAlarms().isEmpty()) {
                button.performClick();
                AppTestSupport.idle();
            }
        }
        assertEquals(1, TVAlarmManager.getTvAlarms().size());
        TVAlarm alarm = TVAlarmManager.getTvAlarms().get(0);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
        // For example, a 21:00 start gives a trigger at 20:55, which is the start in millis minus
        // 300000.
        assertEquals(alarm.getStartDateTime().getTime() - 5 * 60 * 1000, scheduled.getTriggerAtMs());
        alarms.fireAlarm(scheduled);
        Intent fired = shadowOf(app.getApplication()).getNextStartedService();
        assertEquals(TVAlarmService.class.getName(), fired.getComponent().getClassName());
        // onHandleIntent is called directly, because building the service with create only runs
        // onCreate.
        Robolectric.buildService(TVAlarmService.class, fired).create().get().onHandleIntent(fired);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first active notification as the one the fired alarm posted.
        Notification notice = notifications.getActiveNotifications()[0].getNotification();
        assertEquals(alarm.getValue("program_name"), shadowOf(notice).getContentTitle());
        Intent page = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(BrowserActivity_.class.getName(), page.getComponent().getClassName());
        assertNotNull(alarm.getValue("url"));
        // The notice must carry the alarm's own url to the browser as the "url" extra.
        assertEquals(alarm.getValue("url"), page.getStringExtra("url"));
    }

    /**
     * Collects every shown view with the given id; views with that id that are not shown are left
     * out, but their children are still searched.
     */
    private static void find(View view, int id, List<View> found) {
        if (view.getId() == id && view.isShown()) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }
}
