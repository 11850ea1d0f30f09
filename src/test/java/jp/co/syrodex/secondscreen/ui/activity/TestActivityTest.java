/*
 * Presses each button of the API tester screen in turn. A middleware on the shared HTTP client
 * records the last path segment of every request that completes with status 200. The recorded
 * names must match the expected list in order, so each button must produce one successful call
 * before the next one is pressed. The middleware is removed in finally so other tests that use the
 * default client are not affected by it.
 */
package jp.co.syrodex.secondscreen.ui.activity;

import static org.junit.Assert.assertEquals;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.SimpleMiddleware;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.R;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void eachButtonIsAnsweredByTheBackend() throws Exception {
        AppTestSupport.startBackend();
        AppTestSupport.registerMember();
        // Synchronized because responses complete on the client's thread while the test thread
        // reads the size.
        final List<String> answered = Collections.synchronizedList(new ArrayList<String>());
        SimpleMiddleware recorder = new SimpleMiddleware() {
            @Override
            public void onResponseComplete(OnResponseCompleteDataOnRequestSentData data) {
                // Failed or non-200 responses are not recorded, which leaves the list short and
                // makes the final comparison fail.
                if (data.exception == null && data.response.code() == 200) {
                    String path = data.request.getUri().getPath();
                    // Keeps only the text after the last slash: a path ending in "/getCaption"
                    // gives "getCaption".
                    answered.add(path.substring(path.lastIndexOf('/') + 1));
                }
            }
        };
        AsyncHttpClient.getDefaultInstance().insertMiddleware(recorder);
        try {
            TestActivity_ activity = Robolectric.buildActivity(TestActivity_.class).setup().get();
            int[] buttons = {R.id.api_tester_btn_caption, R.id.api_tester_btn_ann1, R.id.api_tester_btn_ann2,
                    R.id.api_tester_btn_geinou1, R.id.api_tester_btn_geinou2, R.id.api_tester_btn_search1,
                    R.id.api_tester_btn_search2, R.id.api_tester_btn_bookmark, R.id.api_tester_btn_bookmark_add1,
                    R.id.api_tester_btn_bookmark_add2, R.id.api_tester_btn_bookmark_delete, R.id.api_tester_btn_ticker,
                    R.id.api_tester_btn_push_register, R.id.api_tester_btn_push_unregister};
            // Matches buttons index by index; several buttons reach the same endpoint, so some
            // names repeat.
            List<String> expected = Arrays.asList("getCaption", "searchNewsList", "searchNewsList", "searchNewsList",
                    "searchNewsList", "searchNewsList", "searchNewsList", "getNewsBookmark", "addNewsBookmark",
                    "addNewsBookmark", "removeNewsBookmark", "getNewsTicker", "registerDisasterPush",
                    "unregisterDisasterPush");
            for (int i = 0; i < buttons.length; i++) {
                activity.findViewById(buttons[i]).performClick();
                // Waits for the i-th answer, at most 400 rounds of 5 ms (2 s), so answers are
                // recorded in the order the buttons were clicked.
                for (int wait = 0; wait < 400 && answered.size() <= i; wait++) {
                    AppTestSupport.idle();
                    Thread.sleep(5);
                }
            }
            assertEquals(expected, answered);
        } finally {
            AsyncHttpClient.getDefaultInstance().getMiddleware().remove(recorder);
        }
    }
}
