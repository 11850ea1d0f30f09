/*
 * Opens a meta's detail by tapping its row on Top, then checks the title, the map area, the clip
 * toggle and the URL row. The clipping cache is cleared first so clip state starts from nothing.
 * Clipping is checked both locally through ClippingManager and at the backend through the member's
 * ID_LISTS, and unclipping is checked locally. positionOf finds a row by title in list positions,
 * skipping headers.
 */
package jp.co.syrodex.secondscreen.ui.fragment.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static jp.co.syrodex.secondscreen.AppTestSupport.waitForScreen;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import jp.co.syrodex.secondscreen.AppTestSupport;
import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.tv.ClippingManager;
import jp.co.syrodex.secondscreen.model.TVMeta;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity_;
import jp.co.syrodex.secondscreen.ui.activity.BrowserActivity_;

/** Meta detail, opened from a Top row: clip toggle, URL row, map for the address. */
@RunWith(RobolectricTestRunner.class)
public class MetaDetailFragmentTest {

    @Test
    public void detailClipsOpensUrlAndShowsMap() throws Exception {
        AppTestSupport.startBackend();
        String uuid = AppTestSupport.registerMember();
        // As at the app's start: no clippings loaded yet in this process.
        ReflectionHelpers.setStaticField(ClippingManager.class, "sClippingCache", null);
        AppActivity_ app = Robolectric.buildActivity(AppActivity_.class).setup().get();
        final ListView list = app.findViewById(R.id.timeline_list);
        // Greater than 0 because position 0 is the header and -1 means not found yet. The wait
        // ends only once the row is really in the list.
        waitForScreen(() -> positionOf(list, "特製カレー") > 0);
        int position = positionOf(list, "特製カレー");
        // The position is passed as both position and id.
        list.performItemClick(null, position, position);
        AppTestSupport.idleFor(1000);
        // After idling, the detail has replaced Top in the activity's container.
        final MetaDetailFragment detail = (MetaDetailFragment) app.getFragmentManager().findFragmentById(R.id.activity_app_container);
        assertEquals("特製カレー", detail.mLabelWordName.getText().toString());

        // The geocoded address shows the map area.
        waitForScreen(() -> detail.mMapArea.getVisibility() == View.VISIBLE);

        // Clip, as stored at the stand-in, and unclip.
        detail.mButtonClipping.performClick();
        waitForScreen(() -> detail.mButtonClipping.isSelected());
        // The clip is checked locally here and, in the next step, as the first id the backend
        // holds for this member.
        assertTrue(ClippingManager.isClipped("m101"));
        assertEquals("m101", ((Map<String, List<String>>) ApiManager.getData(
                AppTestSupport.await(ApiManager.getMemberMetaId(uuid)))).get("ID_LISTS").get(0));
        detail.mButtonClipping.performClick();
        waitForScreen(() -> !detail.mButtonClipping.isSelected());
        // Unclipping is checked only locally.
        assertFalse(ClippingManager.isClipped("m101"));

        // The URL row opens the in-app browser.
        detail.mLabelUrl.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity_.class.getName(), started.getComponent().getClassName());
        // The browser's url extra ends with the shop path of this meta's id.
        assertTrue(started.getStringExtra("url").endsWith("tmc/web/shop/m101"));
    }

    /** The list position of the row with this title (0 is the pull-to-refresh header), or -1. */
    private static int positionOf(ListView list, String title) {
        // Counting starts after the header views, so the header entries of the list's adapter are
        // never cast to TVMeta.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            if (title.equals(((TVMeta) list.getAdapter().getItem(i)).getValue("word_name"))) {
                return i;
            }
        }
        return -1;
    }
}
