/*
 * Checks that Top connects the notification socket and that a meta pushed by the backend becomes
 * the first row of Top's list. The test waits for the socket and the first load, triggers a push
 * with a POST to the backend, then polls until the head row's id matches.
 */
package jp.co.syrodex.secondscreen.ui.fragment.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.manager.network.WebSocketManager;
import jp.co.syrodex.secondscreen.model.TVMeta;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity_;

/** Top connects the notification socket; a meta the backend pushes shows at the head of Top's list. */
@RunWith(RobolectricTestRunner.class)
public class LiveTimelineTest {

    @Test
    public void pushedMetaShowsAtTheHeadOfTop() throws Exception {
        AppTestSupport.startBackend();
        AppTestSupport.registerMember();
        AppActivity_ activity = Robolectric.buildActivity(AppActivity_.class).setup().get();
        AppTestSupport.idle();
        TopFragment top = (TopFragment) activity.getFragmentManager().findFragmentById(
                jp.co.syrodex.secondscreen.R.id.activity_app_container);
        // Up to 400 rounds of idleFor(50) plus a 10 ms sleep. It stops early once the socket is
        // connected and Top's metas are loaded, so the push comes after the list exists.
        for (int i = 0; i < 400 && !(WebSocketManager.isConnected && top.mTvMetas != null && !top.mTvMetas.isEmpty()); i++) {
            AppTestSupport.idleFor(50);
            Thread.sleep(10);
        }
        assertTrue("socket connected", WebSocketManager.isConnected);

        // A POST to the backend's push path triggers the pushed meta; 200 must come back before
        // the test waits for it.
        HttpURLConnection push = (HttpURLConnection) new URL("http://" + AppConst.BACKEND_HOST + "/tmc/socket/push").openConnection();
        push.setRequestMethod("POST");
        assertEquals(200, push.getResponseCode());
        push.disconnect();

        // Up to 400 rounds, each idling the looper and sleeping 10 ms, so the socket message can
        // be handled and the list rebuilt.
        for (int i = 0; i < 400 && !"m901".equals(head(top)); i++) {
            AppTestSupport.idle();
            Thread.sleep(10);
        }
        assertEquals("m901", head(top));
    }

    /**
     * Reads the item just past the header views. It returns null when that item is not a TVMeta,
     * so an empty list reads as no head rather than failing.
     */
    private static String head(TopFragment top) {
        Object item = top.mListView.getItemAtPosition(top.mListView.getHeaderViewsCount());
        return item instanceof TVMeta ? ((TVMeta) item).getValue("id") : null;
    }
}
