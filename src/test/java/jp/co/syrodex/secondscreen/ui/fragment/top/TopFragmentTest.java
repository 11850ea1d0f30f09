package jp.co.syrodex.secondscreen.ui.fragment.top;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static jp.co.syrodex.secondscreen.AppTestSupport.waitForScreen;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.tv.MetaManager;
import jp.co.syrodex.secondscreen.manager.tv.ClippingManager;
import jp.co.syrodex.secondscreen.model.TVMeta;
import jp.co.syrodex.secondscreen.model.TVProgram;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity_;
import jp.co.syrodex.secondscreen.ui.fragment.timeline.MetaDetailFragment;
import jp.co.syrodex.secondscreen.ui.fragment.webview.WebViewFragment;

/** Top, the first screen of the signed-in app, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp") // a phone's screen: with both banners and tickers up, the list still has room
public class TopFragmentTest {

    private AppActivity_ app;

    @Test
    public void topShowsProgrammesTimelineAndOpensRows() throws Exception {
        AppTestSupport.startBackend();
        AppTestSupport.registerMember();
        // As at the app's start: no clippings loaded yet in this process.
        ReflectionHelpers.setStaticField(ClippingManager.class, "sClippingCache", null);
        app = Robolectric.buildActivity(AppActivity_.class).setup().get();
        final TopFragment top = (TopFragment) current();
        waitForScreen(() -> top.mTvPrograms != null && top.mTvMetas.size() > 0 && top.mNextTickerText != null);

        // Today's programmes in the pager, on the one on air; the banners of the variety show.
        assertEquals(5, top.mPagerAdapter.getCount());
        assertTrue(top.mTvPrograms.get(top.mViewPager.getCurrentItem()).isNowOnAir());
        top.mViewPager.setCurrentItem(names(top).indexOf("ゴールデンバラエティ"), false);
        AppTestSupport.idle();
        assertEquals(View.VISIBLE, top.mTopBannerArea.getVisibility());
        assertEquals(View.VISIBLE, top.mBottomBannerArea.getVisibility());

        // The disaster ticker, and the interlocking of the programme on air as the timer polls.
        waitForScreen(() -> top.mTextDisasterMarquee.getText().toString().startsWith("大雨警報"));
        top.scrollToNowOnAir();
        waitForScreen(() -> ContextManager.isInterlocking() && top.mInfoMarqueeArea.getVisibility() == View.VISIBLE);
        assertEquals("音声キャッチでマイルが貯まります", top.mTextInfoMarquee.getText().toString());

        // The programme on air pushes its timeline rows once, at a time of its own; they land first.
        TVProgram onAir = top.mTvPrograms.get(top.mViewPager.getCurrentItem());
        List<String> pushed = new ArrayList<>();
        for (Map<String, Object> meta : ApiManager.getMapListData(AppTestSupport.await(
                ApiManager.getPushedTimeLine(onAir.getValue("event_id"), onAir.getValue("onair_date"))))) {
            pushed.add((String) meta.get("id"));
        }
        waitForScreen(() -> ids(top.mTvMetas).containsAll(pushed));

        // Rows with their category labels; the second page is added by load-more.
        View row = rowOf(top, "特製カレー");
        assertEquals("グルメ", ((TextView) row.findViewById(R.id.common_meta_list_item_lbl_category)).getText().toString());
        int firstPage = top.mTvMetas.size();
        top.mListView.onScrollStateChanged(top.mListView, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        top.mListView.onScroll(top.mListView, firstPage - 2, 3, firstPage + 1);
        waitForScreen(() -> top.mTvMetas.size() > firstPage);

        // Pulling the list down from its top reloads the first page, and only it.
        List<TVMeta> pageOne = AppTestSupport.await(MetaManager.search(top.mSearchKeyword, top.mSearchType, 1));
        top.mListView.setSelection(0);
        AppTestSupport.idle();
        long t = android.os.SystemClock.uptimeMillis();
        top.mListView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        top.mListView.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 800, 0));
        top.mListView.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 800, 0));
        waitForScreen(() -> top.mTvMetas.size() == pageOne.size() && ids(top.mTvMetas).containsAll(ids(pageOne)));

        // A news row's clip button: the state shown is the state the toggle changed.
        View clip = rowOf(top, "各地で桜が開花").findViewById(R.id.common_meta_list_item_btn_clipping);
        assertFalse(clip.isSelected());
        clip.performClick();
        waitForScreen(() -> rowOf(top, "各地で桜が開花").findViewById(R.id.common_meta_list_item_btn_clipping).isSelected());

        // Keyword search.
        top.mButtonSearch.performClick();
        ((EditText) top.mTextSearch).setText("カレー");
        top.mTextSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForScreen(() -> top.mTvMetas.size() == 1);
        assertEquals("特製カレー", top.mTvMetas.get(0).getValue("word_name"));
        top.getView().findViewById(R.id.fragment_timeline_btn_search_close).performClick();
        waitForScreen(() -> top.mTvMetas.size() > 1);

        // A meta row opens its detail; a news and a post row open their pages.
        click(top, "特製カレー");
        assertTrue(current() instanceof MetaDetailFragment);
        app.onBackPressed();
        AppTestSupport.idleFor(1000);
        final TopFragment again = (TopFragment) current();
        waitForScreen(() -> again.mTvMetas.size() > 1);
        click(again, "各地で桜が開花");
        assertTrue(current() instanceof WebViewFragment);
        assertTrue(current().getArguments().getString("url").contains("000069019"));
        app.onBackPressed();
        AppTestSupport.idleFor(1000);
        final TopFragment third = (TopFragment) current();
        waitForScreen(() -> third.mTvMetas.size() > 1);
        click(third, "番組収録の舞台裏");
        assertTrue(current() instanceof WebViewFragment);
        assertTrue(current().getArguments().getString("url").endsWith("tmc/post/3001.html"));
    }

    private Fragment current() {
        return app.getFragmentManager().findFragmentById(R.id.activity_app_container);
    }

    private static List<String> ids(List<TVMeta> metas) {
        List<String> ids = new ArrayList<>();
        for (TVMeta meta : metas) {
            ids.add(meta.getValue("id"));
        }
        return ids;
    }

    private static List<String> names(TopFragment top) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < top.mTvPrograms.size(); i++) {
            names.add(top.mTvPrograms.get(i).getValue("program_name"));
        }
        return names;
    }

    private static int indexOf(TopFragment top, String title) {
        for (int i = 0; i < top.mTvMetas.size(); i++) {
            TVMeta meta = top.mTvMetas.get(i);
            if (title.equals(meta.getValue("word_name")) || title.equals(meta.getValue("title"))) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static View rowOf(TopFragment top, String title) {
        return top.mAdapter.getView(indexOf(top, title), null, top.mListView);
    }

    /** Taps the row as the list does: list position 0 is the pull-to-refresh header. */
    private void click(TopFragment top, String title) {
        int position = indexOf(top, title) + 1;
        top.mListView.performItemClick(null, position, position);
        AppTestSupport.idleFor(1000);
    }
}
