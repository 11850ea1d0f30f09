/*
 * Pins model rules with hand-built value maps: TVProgram offsets and on-air checks, TVMeta kinds
 * and merge order, and TVAlarm equality plus its round trip through preferences as JSON. map pairs
 * its varargs into keys and values. program fills the fields a TVProgram reads. now syncs
 * DateTimeManager's clock, so isNowOnAir is judged at a chosen instant.
 */
package jp.co.syrodex.secondscreen.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.pelnono.util.SharedpreferencesManager;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.syrodex.secondscreen.manager.tv.DateTimeManager;
import jp.co.syrodex.secondscreen.manager.tv.alarm.TVAlarmManager;
import jp.co.syrodex.secondscreen.util.DateFormatUtil;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static Map<String, Object> map(String... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * The name is "p" plus the event id, so programs built here stay distinguishable.
     */
    private static TVProgram program(String eventId, String date, String start, String endDate, String end) {
        return new TVProgram(map("event_id", eventId, "onair_date", date, "onair_start_time", start,
                "onair_end_date", endDate, "onair_end_time", end, "program_name", "p" + eventId));
    }

    /**
     * Parses the 14-digit year-to-second form and sets the shared clock, which later checks in the
     * same test also see.
     */
    private static void now(String yyyyMMddHHmmss) {
        DateTimeManager.sync(DateFormatUtil.parse("yyyyMMddHHmmss", yyyyMMddHHmmss));
    }

    @Test
    public void programOffsetsCountFromFourOClockOfTheTvDay() {
        TVProgram morning = program("1", "20261217", "0530", "20261217", "0559");
        // 05:30 is 1.5 h after 04:00, giving 5400 s. An end of 05:59 counts through to 06:00,
        // giving a duration of 1800 s and an end offset of 7200 s, so the end minute is counted
        // whole.
        assertEquals(5400, morning.getStartOffset());
        assertEquals(1800, morning.getDuration());
        assertEquals(7200, morning.getEndOffset());
        assertEquals("1217", morning.getOnAirDateKey());

        // 02:00 on the 18th still belongs to the TV day of the 17th, and the column continues.
        TVProgram lateNight = program("2", "20261218", "0200", "20261218", "0259");
        assertEquals("1217", lateNight.getOnAirDateKey());
        // 02:00 on the next calendar day is 22 h after the TV day's 04:00, giving 79200 s. Its
        // 02:59 end counts to 03:00, which is 23 h.
        assertEquals(22 * 3600, lateNight.getStartOffset());
        assertEquals(23 * 3600, lateNight.getEndOffset());
    }

    @Test
    public void programIsOnAirThroughItsLastMinute() {
        TVProgram program = program("1", "20261217", "2100", "20261217", "2153");
        now("20261217205959");
        assertFalse(program.isNowOnAir());
        now("20261217210000");
        assertTrue(program.isNowOnAir());
        // With a 21:53 end, the program stays on air through 21:53:59 and stops at 21:54:00,
        // matching the whole-minute end rule.
        now("20261217215359");
        assertTrue(program.isNowOnAir());
        now("20261217215400");
        assertFalse(program.isNowOnAir());
        // Not interlocking until the backend has said so.
        now("20261217213000");
        assertFalse(program.isNowInterlocking());
    }

    @Test
    public void metaTypeAndSortTime() {
        TVMeta meta = new TVMeta(map("meta_type", "meta", "id", "m1", "start_time", "20261217210500"));
        TVMeta ann = new TVMeta(map("meta_type", "ann", "id", "n1", "article_no", "000000123", "update_time", "20261217211000"));
        TVMeta post = new TVMeta(map("meta_type", "tvapost", "id", "p1", "article_no", "p1"));

        assertTrue(meta.isMeta() && !meta.isAnn() && !meta.isGeinou() && !meta.isTvaPost());
        assertTrue(ann.isAnn() && !ann.isMeta() && !ann.isTvaPost());
        // A meta sorts by start_time and an ann by update_time.
        assertEquals(DateFormatUtil.parse("yyyyMMddHHmmss", "20261217210500"), meta.getTimeForSort());
        assertEquals(DateFormatUtil.parse("yyyyMMddHHmmss", "20261217211000"), ann.getTimeForSort());
        // A tvapost with neither time field sorts at epoch 0.
        assertEquals(0, post.getTimeForSort().getTime());

        // Pushed metas go first in their order; ones already listed are not added twice.
        List<TVMeta> list = new ArrayList<>(Arrays.asList(meta, post));
        // The second pushed entry shares id m1 with the listed meta and is dropped, leaving ann in
        // front of the two original entries.
        TVMeta.prependTo(list, Arrays.asList(ann, new TVMeta(map("meta_type", "meta", "id", "m1"))));
        assertEquals(Arrays.asList(ann, meta, post), list);
    }

    @Test
    public void alarmsAreEqualByEventAndSurviveStorage() {
        TVProgram program = program("e1", "20301217", "2100", "20301217", "2153");
        TVAlarm alarm = program.getTvAlarm();
        // The uri is set on this instance only, yet it still equals a fresh alarm from the same
        // program, while a different event id does not, so equality follows the event.
        alarm.setUri(Uri.parse("content://com.android.calendar/events/7"));
        assertEquals(program.getTvAlarm(), alarm);
        assertFalse(program("e2", "20301217", "2100", "20301217", "2153").getTvAlarm().equals(alarm));

        SharedpreferencesManager.getIncetance().init(RuntimeEnvironment.getApplication());
        // Writes the alarm list into preferences as a Gson JSON array, the form TVAlarmManager
        // reads back.
        SharedpreferencesManager.getIncetance().setTvAlarms(new Gson().toJson(Collections.singletonList(alarm)));
        TVAlarm stored = TVAlarmManager.getTvAlarms().get(0);
        assertTrue(TVAlarmManager.isAlarmSet(program.getTvAlarm()));
        assertEquals(alarm.getUri(), stored.getUri());
        // Both the calendar uri and the start time survive the JSON round trip.
        assertEquals(program.getOnAirStartDateTime(), stored.getStartDateTime());
    }
}
