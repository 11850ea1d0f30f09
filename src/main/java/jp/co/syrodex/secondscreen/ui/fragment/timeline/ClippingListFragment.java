/*
 * Shows the user's saved items in a list, drawn from one of four sources at a time that a row of
 * category buttons selects. afterViews sets up item clicks and picks the starting source "1", then
 * buildCategoryButtons fills the button row. onResume shows a progress HUD and calls load when the
 * network is reachable. load starts two fetches without waiting on either: one for the current
 * source and one for the category list. Both callbacks run on the UI thread and feed a
 * MetaListAdapter. mAdapter also works as a loaded flag: load returns early while it is set, so
 * buttonCategoryPressed clears it to force a refetch.
 */
package jp.co.syrodex.secondscreen.ui.fragment.timeline;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.manager.ui.BrowserManager;
import jp.co.syrodex.secondscreen.model.MetaCategory;
import jp.co.syrodex.secondscreen.model.TVMeta;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseListFragment;
import jp.co.syrodex.secondscreen.ui.view.CategoryButton;
import jp.co.syrodex.secondscreen.util.DeviceUtil;
import jp.co.syrodex.secondscreen.util.LayoutUtil;
import jp.co.syrodex.secondscreen.util.LogUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_clipping_list)
public class ClippingListFragment extends BaseListFragment {

    /**
     * Row holding the category buttons. updateCategoryState finds them by child index, so the
     * order in which buildCategoryButtons adds them matters.
     */
    @ViewById(R.id.fragment_timeline_category_container)
    LinearLayout mCategoryContainer;

    /**
     * Rows from the last successful fetch. The click listener uses the list position as a direct
     * index into this list, so it must be the same list the adapter shows.
     */
    List<TVMeta> mTvMetas;
    /**
     * Categories from the last successful category fetch, led by an entry with id "0". Null until
     * that fetch succeeds.
     */
    List<MetaCategory> mMetaCategories;

    /**
     * Selected source as a string tag. "1", "2", "3" and "4" each choose a fetch in load. The
     * empty string, set when a button tagged "0" is pressed, matches none of them, so load fetches
     * only categories.
     */
    String mSearchType = "";

    /**
     * Non-null once a source fetch has succeeded; load then treats the list as already loaded and
     * skips fetching.
     */
    MetaListAdapter mAdapter;

    @AfterViews
    protected void afterViews() {
        setupTitlebar("クリッピング一覧", true);

        // The row's kind decides which detail screen opens. A row that matches none of the three
        // checks is ignored on click.
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TVMeta tvMeta = mTvMetas.get(position);
                if (tvMeta.isMeta()) {
                    ((AppActivity) getActivity()).showMetaDetail(tvMeta);
                } else if (tvMeta.isAnn() || tvMeta.isGeinou()) {
                    // Ann and Geinou rows share the news detail screen; the second argument is
                    // true only while source "2" is selected.
                    String url = BrowserManager.getURLForNewsDetail(tvMeta);
                    ((AppActivity) getActivity()).showNewsDetail(url, "2".equals(mSearchType));
                } else if (tvMeta.isTvaPost()) {
                    String url = BrowserManager.getURLForTvaPostDetail(tvMeta);
                    ((AppActivity) getActivity()).showTvaPostDetail(url, false);
                }
            }
        });

        // Set before the buttons are built, so updateCategoryState marks the button tagged "1" as
        // selected. It is also set before onResume's first load, so that load fetches the member
        // meta list.
        mSearchType = "1";
        buildCategoryButtons();
    }

    /**
     * Returns no view here; the subclass inflates fragment_clipping_list itself when this returns
     * null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the network is unreachable there is no HUD and no load, so the list keeps whatever
        // adapter it already had.
        if (NetworkManager.checkReachable(getActivity())) {
            ContextManager.showHUD(getActivity(), "読み込み中");
            load();
        }
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void load() {
        // Already loaded: only dismiss the HUD that onResume or buttonCategoryPressed just showed,
        // and skip both fetches, the category fetch included.
        if (mAdapter != null) {
            ContextManager.dismissHUD(getActivity());
            return;
        }

        // Source "1" reads the member meta list for the stored uuid.
        if ("1".equals(mSearchType)) {
            ApiManager.getMemberMetaList(PersistentManager.getUuid())
                .continueWith(new Continuation<Map<String, Object>, Void>() {
                    @Override
                    public Void then(Task<Map<String, Object>> task) throws Exception {
                        // The HUD is dismissed before the result is checked, so it also closes on
                        // failure. On failure mTvMetas and mAdapter stay as they were, and the
                        // list view keeps its previous adapter.
                        ContextManager.dismissHUD(getActivity());
                        if (task.isCompleted()) {
                            Map<String, Object> result = task.getResult();
                            if (ApiManager.isSuccess(result)) {
                                List<Map<String, Object>> mapList = ApiManager.getMapListData(result);

                                mTvMetas = new ArrayList<>();
                                for (Map<String, Object> map : mapList) {
                                    // Each row is copied into a new HashMap before it is wrapped,
                                    // so the TVMeta does not share the response's map.
                                    TVMeta tvMeta = new TVMeta(new HashMap<String, Object>(map));
                                    mTvMetas.add(tvMeta);
                                }

                                // A fresh adapter is built on every successful fetch, and every
                                // source passes MODE_DELETE.
                                mAdapter = new MetaListAdapter(getActivity(), 0, mTvMetas, MetaListAdapter.MODE_DELETE);

                                // Categories may arrive before or after this list. Both callbacks
                                // run on the UI thread, so whichever runs second attaches the
                                // categories.
                                if (mMetaCategories != null) {
                                    mAdapter.setMetaCategories(mMetaCategories);
                                }

                                mAdapter.notifyDataSetChanged();
                                getListView().setAdapter(mAdapter);
                            }
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
        } else if ("2".equals(mSearchType) || "3".equals(mSearchType)) {
            // Sources "2" and "3" share the news bookmark endpoint and differ only in the clipping
            // argument: "2" sends "1" and "3" sends "2".
            String clipping = "2".equals(mSearchType) ? "1" : "2";
            ApiManager.getNewsBookmark(PersistentManager.getUuid(), clipping)
                .continueWith(new Continuation<Map<String, Object>, Void>() {
                    @Override
                    public Void then(Task<Map<String, Object>> task) throws Exception {
                        ContextManager.dismissHUD(getActivity());
                        if (task.isCompleted()) {
                            Map<String, Object> result = task.getResult();
                            if (ApiManager.isSuccess(result)) {
                                List<Map<String, Object>> mapList = ApiManager.getMapListData(result);

                                mTvMetas = new ArrayList<>();
                                for (Map<String, Object> map : mapList) {
                                    TVMeta tvMeta = new TVMeta(new HashMap<String, Object>(map));
                                    mTvMetas.add(tvMeta);
                                }

                                mAdapter = new MetaListAdapter(getActivity(), 0, mTvMetas, MetaListAdapter.MODE_DELETE);

                                if (mMetaCategories != null) {
                                    mAdapter.setMetaCategories(mMetaCategories);
                                }

                                mAdapter.notifyDataSetChanged();
                                getListView().setAdapter(mAdapter);
                            }
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
        } else if ("4".equals(mSearchType)) {
            // Source "4" reads its rows with getTvaPostMapListData instead of getMapListData.
            ApiManager.getTvaPostBookmark(PersistentManager.getUuid())
                .continueWith(new Continuation<Map<String, Object>, Void>() {
                    @Override
                    public Void then(Task<Map<String, Object>> task) throws Exception {
                        ContextManager.dismissHUD(getActivity());
                        if (task.isCompleted()) {
                            Map<String, Object> result = task.getResult();
                            if (ApiManager.isSuccess(result)) {
                                List<Map<String, Object>> mapList = ApiManager.getTvaPostMapListData(result);

                                mTvMetas = new ArrayList<>();
                                // Any exception in the conversion loop is logged and ends the
                                // loop, so the adapter gets only the rows converted before it. For
                                // example, if the third row throws, two rows are shown.
                                try {
                                    for (Map<String, Object> map : mapList) {
                                        TVMeta tvMeta = new TVMeta(new HashMap<String, Object>(map));
                                        mTvMetas.add(tvMeta);
                                    }
                                } catch (Exception e) {
                                    LogUtil.e(e);
                                }

                                mAdapter = new MetaListAdapter(getActivity(), 0, mTvMetas, MetaListAdapter.MODE_DELETE);

                                if (mMetaCategories != null) {
                                    mAdapter.setMetaCategories(mMetaCategories);
                                }

                                mAdapter.notifyDataSetChanged();
                                getListView().setAdapter(mAdapter);
                            }
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
        }

        // Runs on every load that gets past the early return, whatever the source, the empty type
        // included. It neither shows nor dismisses the HUD.
        ApiManager.getCategory()
            .continueWith(new Continuation<Map<String, Object>, Void>() {
                @Override
                public Void then(Task<Map<String, Object>> task) throws Exception {
                    if (task.isCompleted()) {
                        Map<String, Object> result = task.getResult();
                        if (ApiManager.isSuccess(result)) {
                            Map<String, Object> data = (Map<String, Object>) ApiManager.getData(result);
                            // Rebuilt from scratch each time: the "0" entry first, then one entry
                            // per key of the data map, named by that key's value, in the map's
                            // iteration order.
                            mMetaCategories = new ArrayList<>();
                            mMetaCategories.add(new MetaCategory("0", "全て"));
                            for (String key : data.keySet()) {
                                MetaCategory category = new MetaCategory(key, (String) data.get(key));
                                mMetaCategories.add(category);
                            }

                            // If the list arrived first, attach the categories now; otherwise the
                            // list callback picks them up from mMetaCategories.
                            if (mAdapter != null) {
                                mAdapter.setMetaCategories(mMetaCategories);
                            }
                        }
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void buttonCategoryPressed(Button button) {
        // The tag is the id string that createButton set, e.g. "4"; a tag of "0" becomes the empty
        // type.
        mSearchType = (String)button.getTag();
        if ("0".equals(mSearchType)) {
            mSearchType = "";
        }
        // The selection is shown before fetching, so the pressed button is disabled at once and
        // cannot be pressed again while it stays selected.
        updateCategoryState();

        ContextManager.showHUD(getActivity(), "読み込み中");
        // Clearing the adapter gets past load's early return, so both fetches run again for the
        // new source.
        mAdapter = null;
        load();
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    @UiThread
    protected void buildCategoryButtons() {
        // Cleared first, so a repeated call does not add a second set of buttons.
        mCategoryContainer.removeAllViews();
        // This order fixes the child indexes: the button tagged "1" is index 0, which
        // updateCategoryState also selects when the type is empty. Only this button has a title;
        // the others show just their drawables.
        mCategoryContainer.addView(createButton("番組タイムライン", "1", R.drawable.timeline_btn_category_selector));
        mCategoryContainer.addView(createButton("", "4", R.drawable.timeline_btn_category_selector4));
        mCategoryContainer.addView(createButton("", "2", R.drawable.timeline_btn_category_selector2));
        mCategoryContainer.addView(createButton("", "3", R.drawable.timeline_btn_category_selector3));
        updateCategoryState();
    }

    /**
     * The id serves as the view id, parsed as an int so it must be numeric (e.g. "4" gives id 4),
     * and as the string tag that buttonCategoryPressed reads back.
     */
    public Button createButton(String title, String id, int drawable) {
        Activity activity = getActivity();
        Button button = new CategoryButton(activity);

        button.setId(Integer.valueOf(id));
        button.setText(title);
        button.setTag(id);
        button.setBackgroundResource(drawable);
        button.setTextColor(getResources().getColorStateList(R.color.app_btn_text_selector));
        button.setTextSize(12);
        // Padding and height go through DeviceUtil.getPx with the activity, while the 8 side
        // margins are set as plain values.
        button.setPadding(DeviceUtil.getPx(activity, 5), 0,
                DeviceUtil.getPx(activity, 5), DeviceUtil.getPx(activity, 10));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are routed to buttonCategoryPressed, which is skipped once the view is
                // destroyed.
                buttonCategoryPressed((Button) v);
            }
        });

        LinearLayout.LayoutParams lp = LayoutUtil.getLinearLayoutParams(false, true);
        lp.leftMargin = 8;
        lp.rightMargin = 8;
        lp.height = DeviceUtil.getPx(activity, 40);
        button.setLayoutParams(lp);

        return button;
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void updateCategoryState() {
        // The button whose tag equals mSearchType is shown as selected, disabled with white text.
        // For example, type "2" selects the third button, because buttons are added in the order
        // 1, 4, 2, 3. The other buttons are enabled with the pink text color.
        for (int i = 0; i < mCategoryContainer.getChildCount(); ++i) {
            Button button = (Button)mCategoryContainer.getChildAt(i);
            if (mSearchType != null && mSearchType.equals(button.getTag())) {
                button.setEnabled(false);
                button.setTextColor(getResources().getColor(android.R.color.white));
            } else if ("".equals(mSearchType) && i == 0) {
                button.setEnabled(false);
                button.setTextColor(getResources().getColor(android.R.color.white));
            } else {
                button.setEnabled(true);
                button.setTextColor(getResources().getColor(R.color.text_pink2));
            }
        }
    }
}
