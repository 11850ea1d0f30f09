/*
 * Drives the my page tab through Robolectric against the backend started by AppTestSupport. A
 * signed-up member has one clipped meta and one bookmarked post seeded at the backend before the
 * activity starts. The test opens the tab, checks the clipping row and its category, and deletes
 * it through the confirm dialog, checking both the list and the server. It then switches to the
 * post category and opens the alarm, mile history and bookmark panes. The helpers read views from
 * the shared app field, so they work only after the activity is built.
 */
package jp.co.syrodex.secondscreen.ui.fragment.mypage;

import static org.junit.Assert.assertEquals;
import static jp.co.syrodex.secondscreen.AppTestSupport.waitForScreen;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.pelnono.dialog.CustomDialog;

import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.tv.ClippingManager;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity_;
import jp.co.syrodex.secondscreen.ui.fragment.settings.AlarmListFragment;
import jp.co.syrodex.secondscreen.ui.fragment.webview.WebViewFragment;

/** My page (footer tab 1): clippings by category with delete, alarms, mile history, bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class MyPageFragmentTest {

    /**
     * Set once the activity is built. content() and list() dereference it, so neither can be
     * called before that.
     */
    private AppActivity_ app;

    @Test
    public void myPageListsAndDeletesClippingsAndOpensItsPages() throws Exception {
        AppTestSupport.startBackend();
        String uuid = AppTestSupport.registerMember();
        AppTestSupport.signUp(); // a mile member's clippings are kept at the backend
        // Both items are stored at the backend before the activity exists, so the tab's first load
        // must fetch them rather than find them in local state.
        AppTestSupport.await(ApiManager.addMemberMeta(uuid, "m101"));
        AppTestSupport.await(ApiManager.addTvaPostBookmark(uuid, "3001"));
        // As at the app's start: no clippings loaded yet in this process.
        ReflectionHelpers.setStaticField(ClippingManager.class, "sClippingCache", null);
        app = Robolectric.buildActivity(AppActivity_.class).setup().get();
        AppTestSupport.idleFor(1000);

        waitForScreen(() -> !ContextManager.isHUDVisible(app)); // the tabs wait for Top's first load
        app.findViewById(R.id.footer_btn_mypage).performClick();
        // The null checks come first because the list and its adapter may not exist yet when
        // polling starts. A count of 1 is the single clipping seeded above.
        waitForScreen(() -> list() != null && list().getAdapter() != null && list().getCount() == 1);
        View row = list().getAdapter().getView(0, null, list());
        assertEquals("特製カレー", text(row, R.id.common_meta_list_item_lbl_wordname));
        // The category label is polled rather than asserted at once. Each poll binds a fresh row
        // from the adapter, so it sees the label's current value.
        waitForScreen(() -> "グルメ".equals(text(list().getAdapter().getView(0, null, list()), R.id.common_meta_list_item_lbl_category)));

        // Delete through the confirm dialog.
        row = list().getAdapter().getView(0, null, list());
        // The delete button starts CustomDialog as a separate activity, so the test takes the
        // started intent and builds that activity itself to press its button.
        row.findViewById(R.id.common_meta_list_item_btn_delete).performClick();
        Intent dialog = shadowOf(app).getNextStartedActivity();
        Activity confirm = Robolectric.buildActivity(CustomDialog.class, dialog).setup().get();
        assertTrue(((TextView) confirm.findViewById(R.id.message)).getText().toString().contains("特製カレー"));
        confirm.findViewById(R.id.positive_button).performClick();
        // Checks the server's ID_LISTS for this member as well as the list, so the delete must
        // reach the backend and not only the screen.
        waitForScreen(() -> list().getCount() == 0);
        assertEquals(0, ((Map<String, List<?>>) ApiManager.getData(
                AppTestSupport.await(ApiManager.getMemberMetaId(uuid)))).get("ID_LISTS").size());

        // The post category lists the post.
        app.findViewById(4).performClick();
        // The one row here is the post bookmarked before start-up.
        waitForScreen(() -> list().getCount() == 1);
        assertEquals("番組収録の舞台裏", text(list().getAdapter().getView(0, null, list()), R.id.common_meta_list_item_lbl_wordname));

        // Alarms, mile history and bookmarks in the page's own area.
        app.findViewById(R.id.mypage_header_btn_alarm).performClick();
        AppTestSupport.idleFor(1000);
        // Each header button replaces the fragment in mypage_content. Idling lets that transaction
        // commit before content() reads it.
        assertTrue(content() instanceof AlarmListFragment);
        app.findViewById(R.id.mypage_header_btn_history).performClick();
        AppTestSupport.idleFor(1000);
        // History and bookmark both show a WebViewFragment, so only the path in its url argument
        // tells them apart.
        assertTrue(((WebViewFragment) content()).getArguments().getString("url").contains("tmc/webMile/addHistoryAction"));
        app.findViewById(R.id.mypage_header_btn_bookmark).performClick();
        AppTestSupport.idleFor(1000);
        assertTrue(((WebViewFragment) content()).getArguments().getString("url").contains("tmc/webBookMark/tvPrgAction"));
    }

    /**
     * Looks in the page's own container, not the activity's, and returns null while nothing is
     * placed there.
     */
    private Fragment content() {
        return app.getFragmentManager().findFragmentById(R.id.mypage_content);
    }

    /**
     * Looked up again on every call instead of cached, so each wait sees whatever list is on
     * screen at that moment.
     */
    private ListView list() {
        return app.findViewById(android.R.id.list);
    }

    /**
     * The id must name a TextView inside the row; anything else fails with a cast or null error.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
