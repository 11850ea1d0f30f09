/*
 * Calls ApiManager's endpoints against a local backend, started once for the class, and reads
 * every reply through ApiManager's own helpers: isSuccess, getData, getMessages and the list
 * readers. Each member test uses a random uuid, so members created by one run do not collide with
 * those from another.
 */
package jp.co.syrodex.secondscreen.manager.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static jp.co.syrodex.secondscreen.AppTestSupport.await;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.co.syrodex.secondscreen.AppTestSupport;

/** ApiManager against the backend stand-in: the reply shapes the app's callers rely on. */
@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        AppTestSupport.startBackend();
    }

    @Test
    public void registeredMemberCollectsMilesOncePerProgramme() throws Exception {
        // A fresh random uuid keeps this member apart from any other member registered on the same
        // backend.
        String uuid = UUID.randomUUID().toString();
        Map<String, Object> added = await(ApiManager.addMember(uuid, "1", "1990", "13"));
        assertTrue(ApiManager.isSuccess(added));
        assertFalse(((Map<String, String>) ApiManager.getData(added)).get("confirm_key").isEmpty());

        Map<String, String> onAir = (Map<String, String>) ApiManager.getData(await(ApiManager.getOnAir()));
        String eventId = onAir.get("event_id");
        String date = onAir.get("onair_date");
        assertTrue(ApiManager.isSuccess(await(ApiManager.addMile(uuid, eventId, date, onAir.get("mile")))));

        // Sending the same uuid, event and air date a second time is refused with code I0300, so
        // miles are credited once per programme airing.
        Map<String, Object> again = await(ApiManager.addMile(uuid, eventId, date, onAir.get("mile")));
        assertFalse(ApiManager.isSuccess(again));
        assertEquals("I0300", ApiManager.getMessages(again).get(0).get("code"));

        Map<String, String> mile = (Map<String, String>) ApiManager.getData(await(ApiManager.getTotalMile(uuid)));
        assertTrue(mile.get("entry_type").isEmpty()); // a mile member only after signing up
        // The total equals the single credited mile value, which proves the refused second call
        // added nothing.
        assertEquals(onAir.get("mile"), mile.get("total_mile"));
    }

    @Test
    public void repliesHaveTheShapesCallersRead() throws Exception {
        // A pre-encoded keyword (as TimelineFragment sends it) finds the matching meta.
        List<Map<String, Object>> metas = ApiManager.getMapListData(
                await(ApiManager.getTimeLine("", "%E3%82%AB%E3%83%AC%E3%83%BC", "1", 1)));
        // Exactly one meta matches the pre-encoded keyword, and its id is m101.
        assertEquals(1, metas.size());
        assertEquals("m101", metas.get(0).get("id"));

        Map<String, String> categories = (Map<String, String>) ApiManager.getData(await(ApiManager.getCategory()));
        // Only the first key is read, so the category map's iteration order must start with "1".
        assertEquals("1", categories.keySet().iterator().next());

        // The sleep-mode screen accepts only this exact code.
        assertEquals("S100", await(ApiManager.registerDeliveryNight("0", "token")).get("code"));

        String uuid = UUID.randomUUID().toString();
        // An unregistered uuid makes getTotalMile fail; the member is added before bookmarking.
        assertFalse(ApiManager.isSuccess(await(ApiManager.getTotalMile(uuid))));
        await(ApiManager.addMember(uuid, "2", "2000", "27"));
        await(ApiManager.addTvaPostBookmark(uuid, "3002"));
        // Bookmark replies are read with getTvaPostMapListData, not the list reader used for
        // timeline replies.
        List<Map<String, Object>> posts = ApiManager.getTvaPostMapListData(await(ApiManager.getTvaPostBookmark(uuid)));
        assertEquals("3002", posts.get(0).get("article_no"));
    }
}
