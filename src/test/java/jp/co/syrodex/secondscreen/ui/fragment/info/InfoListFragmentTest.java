/*
 * Walks the info tab with helpers imported from AppActivityTest. Each tab tap replaces the list's
 * adapter with the tab's reply, and tab waits for that replacement before reading the first row's
 * title. In the fair tab, a row opens the detail page, and the detail page's button starts
 * BrowserActivity_ with the present list URL.
 */
package jp.co.syrodex.secondscreen.ui.fragment.info;

import static jp.co.syrodex.secondscreen.ui.activity.AppActivityTest.click;
import static jp.co.syrodex.secondscreen.ui.activity.AppActivityTest.current;
import static jp.co.syrodex.secondscreen.ui.activity.AppActivityTest.start;
import static jp.co.syrodex.secondscreen.ui.activity.AppActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity_;
import jp.co.syrodex.secondscreen.ui.activity.BrowserActivity_;

/** Info (footer tab 4): notices, fair and app tabs from the stand-in; a row opens its detail and link. */
@RunWith(RobolectricTestRunner.class)
public class InfoListFragmentTest {

    @Test
    public void tabsListTheirNoticesAndARowOpensItsDetailAndLink() throws Exception {
        AppTestSupport.startBackend();
        AppTestSupport.registerMember();
        AppActivity_ app = start();

        assertEquals("速報: 大雨の情報", tab(app, R.id.footer_btn_info)); // deliveries for everyone (no programme kept)
        assertEquals("アプリを更新しました", tab(app, R.id.fragment_info_list_btn_app));
        assertEquals("春のプレゼントフェア", tab(app, R.id.fragment_info_list_btn_fair)); // the fair that ended is not listed
        ListView list = app.findViewById(android.R.id.list);
        // Exactly one row remains in the fair tab, so index 0 below is that fair.
        assertEquals(1, list.getCount());

        // Clicks row 0 through the list's item click, passing a row view built by the adapter, so
        // no row needs to be laid out on screen.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppTestSupport.idle();
        assertTrue(current(app) instanceof InfoDetailFragment);
        assertEquals("春のプレゼントフェア", ((TextView) app.findViewById(R.id.fragment_info_detail_lbl_title)).getText().toString());
        assertEquals("マイルを貯めて応募しよう。", ((TextView) app.findViewById(R.id.fragment_info_detail_lbl_description)).getText().toString());
        click(app, R.id.fragment_info_detail_btn_detail);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity_.class.getName(), browser.getComponent().getClassName());
        // Only the end of the URL is checked, so the endpoint host does not affect the test.
        assertTrue(browser.getStringExtra("url").endsWith("/tmc/webMile/listPresentAction"));
    }

    /** Taps the tab and gives the first row's title once the tab's reply has replaced the list. */
    private static String tab(AppActivity_ app, int button) throws InterruptedException {
        ListView shown = app.findViewById(android.R.id.list);
        // The adapter from before the tap is kept so the wait below can tell a new reply from the
        // old list; it is null on the first call, when no list is shown.
        Object before = shown == null ? null : shown.getAdapter();
        click(app, button);
        ListView list = app.findViewById(android.R.id.list);
        // Three conditions: an adapter exists, it is a different object than before, and it has at
        // least one row, so getView(0) below has a row to build.
        until(() -> list.getAdapter() != null && list.getAdapter() != before && list.getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(R.id.fragment_info_list_item_lbl_title)).getText().toString();
    }
}
