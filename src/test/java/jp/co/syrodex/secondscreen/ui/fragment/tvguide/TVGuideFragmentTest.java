/*
 * Drives the TV guide tab through a registered member. It checks the week grid's seven day columns
 * and the dates shown after the next-week and last-week buttons. On next week's first programme it
 * sets an alarm, checked against the system alarm time, and a bookmark, checked at the backend. It
 * also opens the programme's browser page from the info button and from the title. Last, it
 * deletes the alarm from the alarm list through the confirm dialog. The bookmark and alarm caches
 * are cleared first so both start empty. The helpers read cells through each view's CellInfo tag,
 * whose type separates programme cells from other cells.
 */
package jp.co.syrodex.secondscreen.ui.fragment.tvguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static jp.co.syrodex.secondscreen.AppTestSupport.waitForScreen;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.pelnono.dialog.CustomDialog;

import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.tv.DateTimeManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.tv.BookmarkManager;
import jp.co.syrodex.secondscreen.manager.tv.alarm.TVAlarmManager;
import jp.co.syrodex.secondscreen.model.TVProgram;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity_;
import jp.co.syrodex.secondscreen.ui.activity.BrowserActivity_;
import jp.co.syrodex.secondscreen.ui.fragment.settings.AlarmListFragment;
import jp.co.syrodex.secondscreen.util.DateFormatUtil;

/** TV guide (footer tab 3): week grids, alarm and bookmark toggles, browser, alarm list. */
@RunWith(RobolectricTestRunner.class)
public class TVGuideFragmentTest {

    /**
     * Set once the activity is built; current() and assertBrowser() read it.
     */
    private AppActivity_ app;

    @Test
    public void guideShowsWeeksTogglesAlarmAndBookmarkAndListsAlarms() throws Exception {
        AppTestSupport.startBackend();
        String uuid = AppTestSupport.registerMember();
        // As at the app's start: no bookmarks or alarms loaded yet in this process.
        ReflectionHelpers.setStaticField(BookmarkManager.class, "sBookmarkCache", null);
        ReflectionHelpers.setStaticField(TVAlarmManager.class, "sAlarmCache", null);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        app = Robolectric.buildActivity(AppActivity_.class).setup().get();
        AppTestSupport.idleFor(1000);

        waitForScreen(() -> !ContextManager.isHUDVisible(app)); // the tabs wait for Top's first load
        app.findViewById(R.id.footer_btn_tv_guide).performClick();
        AppTestSupport.idleFor(1000);
        final TVGuideFragment guide = (TVGuideFragment) current();
        String monday = DateFormatUtil.format("yyyyMMdd", DateTimeManager.getMondayOfThisWeek());
        // Seven columns, one per day of the shown week.
        waitForScreen(() -> guide.mTableCells != null && guide.mTableCells.size() == 7);
        // The first column's first programme airs on this week's Monday.
        assertEquals(monday, firstDate(guide));

        guide.mButtonNextWeek.performClick();
        waitForScreen(() -> !monday.equals(firstDate(guide)));
        // Next week starts seven days after this Monday.
        assertEquals(DateFormatUtil.format("yyyyMMdd", DateTimeManager.addDate(DateTimeManager.getMondayOfThisWeek(), 7)), firstDate(guide));
        guide.mButtonLastWeek.performClick();
        waitForScreen(() -> lastDate(guide).compareTo(monday) < 0);
        // After the last-week button, the grid ends on the day before this Monday, even though
        // next week was on screen. So the buttons pick weeks relative to the current one rather
        // than stepping from the shown week.
        assertEquals(DateFormatUtil.format("yyyyMMdd", DateTimeManager.addDate(DateTimeManager.getMondayOfThisWeek(), -1)), lastDate(guide));

        // Next week's first programme: alarm, bookmark, info and title.
        guide.mButtonNextWeek.performClick();
        // Waits for a week starting after this Monday, which is next week again.
        waitForScreen(() -> firstDate(guide).compareTo(monday) > 0);
        View cell = firstCell(guide);
        // The cell's CellInfo tag carries the programme the cell shows.
        TVProgram programme = ((TVGuideFragment.CellInfo) cell.getTag()).tvProgram;
        View alarm = cell.findViewById(R.id.fragment_tvguide_table_cell_btn_alarm);
        alarm.performClick();
        // The alarm is asserted without waiting, so setting it needs no server reply.
        assertTrue(TVAlarmManager.isAlarmSet(programme.getTvAlarm()));
        // The cell is fetched again, so the selected state is read from the grid as it is now.
        assertTrue(firstCell(guide).findViewById(R.id.fragment_tvguide_table_cell_btn_alarm).isSelected());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Worked: 5 * 60 * 1000 = 300000 ms, so the next system alarm fires five minutes before
        // the programme's start.
        assertEquals(programme.getOnAirStartDateTime().getTime() - 5 * 60 * 1000,
                shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

        cell.findViewById(R.id.fragment_tvguide_table_cell_btn_bookmark).performClick();
        // Unlike the alarm, the bookmark shows as selected only after a reply, hence the wait.
        waitForScreen(() -> firstCell(guide).findViewById(R.id.fragment_tvguide_table_cell_btn_bookmark).isSelected());
        List<?> kept = (List<?>) ApiManager.getData(AppTestSupport.await(ApiManager.getTvPrg(uuid)));
        // The first bookmark the backend holds for the member is this programme's site_id.
        assertEquals(programme.getValue("site_id"), kept.get(0));

        cell.findViewById(R.id.fragment_tvguide_table_cell_btn_info).performClick();
        // The info button and the programme title both start the browser with the programme's
        // detail URL.
        assertBrowser(programme.getDetailUrl());
        cell.findViewById(R.id.fragment_tvguide_table_cell_txt_program_name).performClick();
        assertBrowser(programme.getDetailUrl());

        // The alarm list shows the alarm; delete it through the confirm dialog.
        app.findViewById(R.id.fragment_tvguide_btn_alarm_list).performClick();
        AppTestSupport.idleFor(1000);
        assertTrue(current() instanceof AlarmListFragment);
        ListView list = app.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.fragment_settings_alarm_list_item_btn_delete).performClick();
        // The delete confirmation is a separate CustomDialog activity, built from the intent the
        // app started.
        Activity confirm = Robolectric.buildActivity(CustomDialog.class, shadowOf(app).getNextStartedActivity()).setup().get();
        confirm.findViewById(R.id.positive_button).performClick();
        AppTestSupport.idle();
        assertFalse(TVAlarmManager.isAlarmSet(programme.getTvAlarm()));
        // The alarm is gone from TVAlarmManager and from the list once the looper has run.
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * Takes the next started intent and removes it from the queue, so each call checks exactly one
     * start.
     */
    private void assertBrowser(String url) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(BrowserActivity_.class.getName(), started.getComponent().getClassName());
        assertEquals(url, started.getStringExtra("url"));
    }

    private Fragment current() {
        return app.getFragmentManager().findFragmentById(R.id.activity_app_container);
    }

    /**
     * Scans the first day's column for its first programme cell, skipping cells of other types. It
     * throws if the day has none.
     */
    private static View firstCell(TVGuideFragment guide) {
        for (View view : guide.mTableCells.get(0)) {
            if (((TVGuideFragment.CellInfo) view.getTag()).type == TVGuideFragment.CellInfo.Type.CELL) {
                return view;
            }
        }
        throw new AssertionError("no programme");
    }

    private static String firstDate(TVGuideFragment guide) {
        return DateFormatUtil.format("yyyyMMdd", ((TVGuideFragment.CellInfo) firstCell(guide).getTag()).tvProgram.getOnAirDate());
    }

    /**
     * Same scan over the last column, giving the date of the week's last day.
     */
    private static String lastDate(TVGuideFragment guide) {
        List<View> column = guide.mTableCells.get(guide.mTableCells.size() - 1);
        for (View view : column) {
            if (((TVGuideFragment.CellInfo) view.getTag()).type == TVGuideFragment.CellInfo.Type.CELL) {
                return DateFormatUtil.format("yyyyMMdd", ((TVGuideFragment.CellInfo) view.getTag()).tvProgram.getOnAirDate());
            }
        }
        throw new AssertionError("no programme");
    }
}
