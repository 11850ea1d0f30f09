/*
 * Builds a MetaListAdapter in clipping mode over one meta whose view_category_id is "7". It gives
 * the adapter three categories in which key "7" sits at index 2 and no index 7 exists. It then
 * checks that the bound row's category label is the one keyed "7". Because the key and the index
 * differ, the check tells a lookup by key from one by position.
 */
package jp.co.syrodex.secondscreen.ui.fragment.timeline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.model.MetaCategory;
import jp.co.syrodex.secondscreen.model.TVMeta;

/** A meta row's category label is the category whose key is its view_category_id. */
@RunWith(RobolectricTestRunner.class)
public class MetaListAdapterTest {

    @Test
    public void labelIsFoundByCategoryKeyNotByListIndex() {
        // A plain activity is enough to give the adapter a context to inflate rows.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, Object> values = new HashMap<>();
        values.put("meta_type", "meta");
        values.put("id", "m1");
        values.put("view_category_id", "7");
        values.put("word_name", "w");
        values.put("start_time", "20260101120000");
        List<TVMeta> metas = new ArrayList<>(Arrays.asList(new TVMeta(values)));
        MetaListAdapter adapter = new MetaListAdapter(activity, 0, metas, MetaListAdapter.MODE_CLIPPING);
        // The categories as TopFragment builds them: "all" first, then the server's map in its order.
        adapter.setMetaCategories(Arrays.asList(new MetaCategory("0", "すべて"), new MetaCategory("12", "グルメ"),
                new MetaCategory("7", "スポット")));
        // A FrameLayout serves as the parent for inflating the row; its category label is read
        // back.
        TextView label = adapter.getView(0, null, new FrameLayout(activity)).findViewById(R.id.common_meta_list_item_lbl_category);
        assertEquals("スポット", label.getText().toString());
    }
}
