/*
 * Lists notices in one of three tabs, each loaded by a different API call, and opens the detail
 * screen when a row is tapped. mSelectedIndex (0, 1 or 2) picks both the disabled tab button and
 * the API that load() calls. The response is handled on the UI thread, turned into Info objects in
 * mInfoList, and handed to a new adapter by applyData. mInfoList, mSelectedIndex and mListPosition
 * live on the fragment instance, not the view, so when the view is recreated, for example on
 * returning from a detail screen, the cached list is redrawn at the remembered scroll position
 * without a reload. Because onCreateView returns null, InfoListFragment_ inflates the layout.
 */
package jp.co.syrodex.secondscreen.ui.fragment.info;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;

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
import jp.co.syrodex.secondscreen.model.Info;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseListFragment;
import jp.co.syrodex.secondscreen.util.LogUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.ViewById;

/**
 * @title   : お知らせ一覧画面
 * @summary : 番組・グッズお知らせと、アプリからのお知らせ通知の一覧
 */
@EFragment(R.layout.fragment_info_list)
public class InfoListFragment extends BaseListFragment {

    /**
     * The three buttons must stay in this order, because setSelectedIndex maps index 0, 1 and 2 to
     * them in that order.
     */
    @ViewById(R.id.fragment_info_list_btn_fair) ImageButton mButtonFair;
    @ViewById(R.id.fragment_info_list_btn_push) ImageButton mButtonPush;
    @ViewById(R.id.fragment_info_list_btn_app) ImageButton mButtonApp;

    /**
     * Expected to be 0, 1 or 2; any other value makes load() send no request.
     */
    int mSelectedIndex;
    InfoListAdapter mAdapter;
    List<Info> mInfoList;
    /**
     * The first visible row, saved on each row tap and restored by applyData.
     */
    int mListPosition;

    // 画面表示直後
    @AfterViews
    protected void afterViews() {
        setupTitlebar("お知らせ", false);

        // データがnullの場合は読み込み、データがあれば表示する。
        if (mInfoList == null) {
            // デフォルトは、「お知らせ」を選択状態にする
            setSelectedIndex(1);
            load();
        } else {
            setSelectedIndex(mSelectedIndex);
            applyData();
        }

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // スクロール位置を記憶
                mListPosition = getListView().getFirstVisiblePosition();

                // pos indexes mInfoList directly, which works because the adapter is built over
                // this same list.
                Info info = mInfoList.get(pos);
                if (1 == mSelectedIndex) {
                    ((AppActivity) getActivity()).showInfoDetail(info);
                } else {
                    ((AppActivity) getActivity()).showInfoDetail(info);
                }
            }
        });
    }

    @Click(R.id.fragment_info_list_btn_fair)
    protected void buttonFairPressed() {
        setSelectedIndex(0);
        load();
    }

    @Click(R.id.fragment_info_list_btn_push)
    protected void buttonPushPressed() {
        setSelectedIndex(1);
        load();
    }

    @Click(R.id.fragment_info_list_btn_app)
    protected void buttonAppPressed() {
        setSelectedIndex(2);
        load();
    }

    // 選択された種別セット
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void setSelectedIndex(int index) {
        // ボタンの選択状態変更
        ImageButton[] buttons = { mButtonFair, mButtonPush, mButtonApp };
        // The selected tab's button is disabled so it can't be pressed again. For example, index 1
        // disables the push button and enables the other two.
        for (int i = 0; i < buttons.length; i++) {
            if (i == index) {
                buttons[i].setEnabled(false);
            } else {
                buttons[i].setEnabled(true);
            }
        }

        // Stored even for an out-of-range index, in which case all three buttons end up enabled.
        mSelectedIndex = index;
    }

    // データ更新
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void load() {
        // ネットワークチェック
        if (!NetworkManager.checkReachable(getActivity()))
            return;

        // Captured now so the callback dismisses the progress display on this same activity, even
        // if getActivity() changes by then.
        final Activity activity = getActivity();

        // 進捗表示
        ContextManager.showHUD(getActivity(), "読み込み中");

        Continuation<Map<String, Object>, Void> continuation = new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                // The progress display is dismissed first, whatever the outcome.
                ContextManager.dismissHUD(activity);
                // Bolts reports isCompleted for faulted and cancelled tasks too, so the success
                // check on the result is what decides whether the list is replaced.
                if (task.isCompleted()) {
                    Map<String, Object> result = task.getResult();
                    // 処理終了後、結果から成功失敗を判定。
                    if (ApiManager.isSuccess(result)) {
                        // 成功時の処理
                        List<Map<String, Object>> mapList = ApiManager.getMapListData(result);
                        // A fresh list replaces the old one only on success; on any failure the
                        // previous list stays on screen.
                        mInfoList = new ArrayList<>();
                        for (Map<String, Object> item : mapList) {
                            // Each item map is copied into a new HashMap before it is wrapped.
                            Info info = new Info(new HashMap<>(item));
                            mInfoList.add(info);
                        }

                        // If the view has been destroyed meanwhile, applyData returns without
                        // doing anything, but mInfoList is already updated and is shown the next
                        // time the view is created.
                        applyData();
                    }
                }
                if (task.isFaulted()) {
                    // Errors are only logged; the user sees the progress display close with the
                    // list unchanged.
                    LogUtil.e(task.getError());
                }
                return null;
            }
        };

        // ListViewに表示するデータを取得する
        // タブに応じたAPIを呼び出す
        switch (mSelectedIndex) {
            // フェア
            case 0:
                // Continuing on the UI thread executor lets the callback touch views and the
                // progress display directly.
                ApiManager.getNotice("01").continueWith(continuation, Task.UI_THREAD_EXECUTOR);
                break;
            // お知らせ
            case 1:
                // The delivery list is requested for this device's stored UUID.
                ApiManager.getDeliveryList(PersistentManager.getUuid()).continueWith(continuation, Task.UI_THREAD_EXECUTOR);
                break;
            // アプリ更新
            case 2:
                ApiManager.getNotice("02").continueWith(continuation, Task.UI_THREAD_EXECUTOR);
                break;
            default:
                break;
        }
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void applyData() {
        // カスタムアダプタを生成
        mAdapter = new InfoListAdapter(getActivity(), 0, mInfoList);
        // ListViewにArrayAdapterを設定
        getListView().setAdapter(mAdapter);
        // mListPosition changes only on row taps, so after switching tabs the list scrolls to the
        // position saved from the last tap.
        getListView().setSelection(mListPosition);
    }

    // nullを返し、生成クラス側でレイアウトをinflateさせる
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

}
