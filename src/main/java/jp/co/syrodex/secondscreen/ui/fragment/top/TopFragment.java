/*
 * Drives the top screen, which pairs a pager of TV programs with a searchable, paged timeline of
 * meta items and two scrolling ticker bars. onResume loads programs, headers and the timeline,
 * then starts a 3-second timer for the tickers and interlocking and a 60-second polling timer, and
 * registers receivers that switch views or merge new items. onPause cancels the timers and
 * unregisters those receivers. Every change to the timeline goes through the shared list mTvMetas,
 * which MetaListAdapter wraps directly, so each change is followed by notifyDataSetChanged. Page
 * changes, banner events and search controls update the views; settings shared with other screens
 * pass through static flags.
 */
package jp.co.syrodex.secondscreen.ui.fragment.top;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.costum.android.widget.PullAndLoadListView;
import com.costum.android.widget.PullToRefreshListView;
import com.google.common.base.Strings;
import com.pelnono.dialog.CustomDialog;
import com.pelnono.dialog.CustomDialogInfo;
import com.pelnono.dialog.DisasterPushDialog_;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.SecondScreenApplication;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.manager.network.WebSocketManager;
import jp.co.syrodex.secondscreen.manager.tv.DateTimeManager;
import jp.co.syrodex.secondscreen.manager.tv.MetaManager;
import jp.co.syrodex.secondscreen.manager.tv.TVProgramManager;
import jp.co.syrodex.secondscreen.manager.ui.BrowserManager;
import jp.co.syrodex.secondscreen.model.MetaCategory;
import jp.co.syrodex.secondscreen.model.TVBanner;
import jp.co.syrodex.secondscreen.model.TVHeader;
import jp.co.syrodex.secondscreen.model.TVMeta;
import jp.co.syrodex.secondscreen.model.TVProgram;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.ui.animation.HeightAnimation;
import jp.co.syrodex.secondscreen.ui.animation.WidthAnimation;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseFragment;
import jp.co.syrodex.secondscreen.ui.fragment.timeline.MetaListAdapter;
import jp.co.syrodex.secondscreen.ui.view.CategoryButton;
import jp.co.syrodex.secondscreen.ui.view.MarqueeView;
import jp.co.syrodex.secondscreen.util.DeviceUtil;
import jp.co.syrodex.secondscreen.util.LayoutUtil;
import jp.co.syrodex.secondscreen.util.LocalBroadcastUtil;
import jp.co.syrodex.secondscreen.util.ToastUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.EditorAction;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@EFragment(R.layout.fragment_top)
public class TopFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    @ViewById(R.id.timeline_header)
    RelativeLayout mTimelineHeader;

    @ViewById(R.id.fragment_top_pager)
    ViewPager mViewPager;

    @ViewById(R.id.fragment_top_pager_header_img_arrow_left)
    ImageButton mHeaderImageArrowLeft;

    @ViewById(R.id.fragment_top_pager_header_img_arrow_right)
    ImageButton mHeaderImageArrowRight;

    @ViewById(R.id.fragment_top_info_marquee_area)
    View mInfoMarqueeArea;

    @ViewById(R.id.fragment_top_txt_info_marquee)
    MarqueeView mTextInfoMarquee;

    @ViewById(R.id.fragment_top_disaster_marquee_area)
    View mDisasterMarqueeArea;

    @ViewById(R.id.fragment_top_txt_disaster_marquee)
    MarqueeView mTextDisasterMarquee;

    @ViewById(R.id.fragment_top_pager_content_non_linked)
    View mProgramInfoView;


    @ViewById(R.id.fragment_top_pager_content_linked)
    LinearLayout mTimelineView;

    @ViewById(R.id.fragment_timeline_btn_search)
    ImageButton mButtonSearch;

    @ViewById(R.id.fragment_timeline_btn_clipping_list)
    ImageButton mButtonClippingList;

    @ViewById(R.id.timeline_search)
    RelativeLayout mTimelineSearch;

    @ViewById(R.id.timeline_search_spacer)
    View mTimelineSearchSpacer;

    @ViewById(R.id.timeline_list)
    PullAndLoadListView mListView;

    @ViewById(R.id.timeline_category)
    RelativeLayout mTimelineCategory;

    @ViewById(R.id.fragment_timeline_category_container)
    LinearLayout mCategoryContainer;

    @ViewById(R.id.fragment_timeline_txt_search)
    EditText mTextSearch;

    /**
     * ページャーアダプター
     */
    TopFragmentPagerAdapter mPagerAdapter;

    /**
     * ヘッダー情報リスト
     */
    List<TVHeader> mTvHeaders;

    /**
     * 番組情報リスト
     */
    List<TVProgram> mTvPrograms;

    @ViewById(R.id.fragment_top_pager_content_detail_area)
    View mDetailArea;

    @ViewById(R.id.fragment_top_pager_content_txt_detail)
    TextView mTextDetail;

    @ViewById(R.id.fragment_top_pager_content_summary_area)
    View mSummaryArea;

    @ViewById(R.id.fragment_top_pager_content_txt_summary)
    TextView mTextSummary;

    @ViewById(R.id.fragment_top_adtruth_webview)
    WebView mAdTruthWebView;

    @ViewById(R.id.fragment_top_pager_banner_top_area)
    View mTopBannerArea;

    @ViewById(R.id.fragment_top_pager_banner_top)
    MultiBannerView mTopBannerPager;

    @ViewById(R.id.fragment_top_pager_banner_bottom_area)
    View mBottomBannerArea;

    @ViewById(R.id.fragment_top_pager_banner_bottom)
    MultiBannerView mBottomBannerPager;

    MultiBannerPagerAdapter mTopBannerPagerAdapter;

    MultiBannerPagerAdapter mBottomBannerPagerAdapter;

    /**
     * TVAメタデータリスト
     */
    List<TVMeta> mTvMetas;

    /**
     * カテゴリリスト
     */
    List<MetaCategory> mMetaCategories;

    /**
     * 最後に更新されたヘッダー情報
     */
    TVHeader mCurrentTvHeader;

    /**
     * マーキーテキスト
     */
    String mDisasterMarqueeText;

    /**
     * 現在表示中のマーキーテキスト
     */
    String mCurrentTickerText;

    /**
     * 次に表示するマーキーテキスト
     */
    String mNextTickerText;

    /**
     * 更新タイマー
     */
    Timer mUpdateTimer;

    /**
     * Runs polling() once a minute while resumed; it is created in onResume and cancelled and
     * nulled in onPause, like mUpdateTimer.
     */
    Timer mPollingTimer;

    /**
     * Category filter sent to MetaManager.search; the "all" button's tag "0" is stored here as the
     * empty string.
     */
    String mSearchType = "";

    String mSearchKeyword = "";

    String mSearchOrder = "";

    /**
     * 1-based page number of the timeline search; load-more raises it, and a failed or unreachable
     * non-polling search lowers it again so the same page is retried.
     */
    int mSearchPage = 1;

    /**
     * List view row to restore after each search; it is offset by one against mTvMetas, so its
     * default of 1 puts the first item at the top.
     */
    int mListPosition = 1;

    /**
     * True while the search bar is slid in; buttonSearchPressed reads it to choose between
     * submitting the search and opening the bar.
     */
    boolean isSearchOpened;

    /**
     * Set in afterViews; onResume reads it to choose between a full refresh and just notifying the
     * pager adapter.
     */
    boolean mIsNeedRefresh;

    /**
     * Wraps mTvMetas itself rather than a copy, so the list must be changed in place and then
     * notified.
     */
    MetaListAdapter mAdapter;

    boolean mIsAdTruthLoaded;

    /**
     * False only when a new day's catch alert is still due; onPageSelected shows the alert once
     * and sets this back to true.
     */
    boolean mCatchAlertHadShown;

    /* 受信機 */

    BroadcastReceiver mProgramDetailReceiver;

    /**
     * Each of these receivers is created and registered in onResume and unregistered in onPause.
     */
    BroadcastReceiver mProgramDetailCloseReceiver;

    BroadcastReceiver mConnectivityChangeReceiver;

    BroadcastReceiver mClippingUpdateReceiver;

    BroadcastReceiver mMetaReceivedReceiver;


    @Override
    public void onStart() {
        super.onStart();
        // Registered on start and unregistered on stop, so banner height events are delivered only
        // while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BannerFragment.BannerDisplayInfo displayInfo) {
        // バナー高さリセット
        if (this.mTopBannerPagerAdapter != null
                && this.mTopBannerPagerAdapter.getItems().indexOf(displayInfo.getBanner()) >= 0) {
            // The banner is matched to its pager by presence in that adapter's items, and only the
            // first pager holding it is resized.
            int height = displayInfo.getHeight();
            this.mTopBannerPager.getLayoutParams().height = height;
        } else if (this.mBottomBannerPagerAdapter != null
                && this.mBottomBannerPagerAdapter.getItems().indexOf(displayInfo.getBanner()) >= 0) {
            int height = displayInfo.getHeight();
            this.mBottomBannerPager.getLayoutParams().height = height;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Restores the lists that onSaveInstanceState stored; afterViews then skips the category
        // request and reuses the timeline items.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("tv_metas")) {
                ArrayList<TVMeta> tvMetas = savedInstanceState.getParcelableArrayList("tv_metas");
                mTvMetas = tvMetas;
            }

            if (savedInstanceState.containsKey("meta_categories")) {
                ArrayList<MetaCategory> categories = savedInstanceState.getParcelableArrayList("meta_categories");
                mMetaCategories = categories;
            }
        }

        // Returning null lets the generated subclass inflate the layout from @EFragment.
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (mTvMetas != null) {
            // putParcelableArrayList needs an ArrayList, so each list is copied into one before
            // saving.
            ArrayList<TVMeta> tvMetas = new ArrayList<>(mTvMetas);
            outState.putParcelableArrayList("tv_metas", tvMetas);
        }

        if (mMetaCategories != null) {
            ArrayList<MetaCategory> categories = new ArrayList<>(mMetaCategories);
            outState.putParcelableArrayList("meta_categories", categories);
        }
    }

    @AfterViews
    protected void afterViews() {

        if (!mIsAdTruthLoaded) {
            // Resize setup.
            mIsAdTruthLoaded = true;
        }

        mIsNeedRefresh = true;

        // Page changes are routed to onPageSelected below, which refreshes the program details,
        // banners and interlocking notice.
        mViewPager.setOnPageChangeListener(this);

        mTimelineView.setVisibility(View.VISIBLE);
        mProgramInfoView.setVisibility(View.GONE);

        // Categories are requested only when none were restored and the network is reachable;
        // buildCategoryButtons still builds its fixed buttons either way.
        if (mMetaCategories == null && NetworkManager.isReachable()) {
            getCategories();
        }

        buildCategoryButtons();

        if (!Strings.isNullOrEmpty(mSearchKeyword)) {
            mTextSearch.setText(mSearchKeyword);
        }

        // Called without animation so the bar starts hidden in place, with a zero duration.
        toggleSearchArea(false, false);

        if (mTvMetas == null) {
            // Created here if nothing was restored, so refresh and search can rely on mTvMetas
            // being non-null after this point.
            mTvMetas = new ArrayList<>();
        }
        mAdapter = new MetaListAdapter(getActivity(), 0, mTvMetas, MetaListAdapter.MODE_CLIPPING);
        mAdapter.notifyDataSetChanged();

        mListView.setAdapter(mAdapter);
        mListView.setSelection(mListPosition);

        // 下引っ張って離すとリフレッシュ。
        mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh jumps to the top, then reloads page 1; the non-polling search
                // clears mTvMetas when the page is 1.
                if (mAdapter.getCount() > 0) {
                    mListView.setSelection(0);
                }
                mSearchPage = 1;
                mListPosition = 1;
                search(false);
            }
        });
        // スクロールが一番下になったら、次のページを読み込む。
        mListView.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Fetches the next page and remembers the first visible row plus one so the list
                // stays in place after the append.
                mSearchPage += 1;
                mListPosition = mListView.getFirstVisiblePosition() + 1;
                search(false);
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mListPosition = mListView.getFirstVisiblePosition();
                // Row i maps to mTvMetas index i - 1 because list positions are offset by one, the
                // same offset used by mListPosition.
                TVMeta tvMeta = mTvMetas.get(i - 1);
                if (tvMeta.isMeta()) {
                    ((AppActivity) getActivity()).showMetaDetail(tvMeta);
                } else if (tvMeta.isAnn() || tvMeta.isGeinou()) {
                    String url = BrowserManager.getURLForNewsDetail(tvMeta);
                    // Announcement items open with the default browser flag set; the other news
                    // kind passes false.
                    Boolean isDefaultBrowser = tvMeta.isAnn();
                    ((AppActivity) getActivity()).showNewsDetail(url, isDefaultBrowser);
                } else if (tvMeta.isTvaPost()) {
                    String url = BrowserManager.getURLForTvaPostDetail(tvMeta);
                    ((AppActivity) getActivity()).showTvaPostDetail(url, false);
                }
            }
        });

        // Links in the detail text open through the activity's in-app browser instead of the
        // system handler.
        final MutableLinkMovementMethod method = new MutableLinkMovementMethod();
        method.setOnUrlClickListener(new MutableLinkMovementMethod.OnUrlClickListener() {
            @Override
            public void onUrlClick(TextView widget, Uri url) {
                ((AppActivity) getActivity()).showBrowser(url.toString());
            }
        });
        mTextDetail.setMovementMethod(method);

        // Static flag shared with the pager pages, reset each time the views are rebuilt.
        TopPagerFragment.isDetailVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();


        // ヘッダーフッターを遅延表示する
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The header and footer are shown 500 ms after resume rather than immediately.
                toggleHeaderFooter(true, true);
            }
        }, 500);

        // アイドルタイマーを元に戻す
        toggleIdleTimer(false);

        // Defaults to "already shown"; it is cleared below only when the stored date differs from
        // today and the alert is enabled, so the alert appears at most once per date key.
        mCatchAlertHadShown = true;

        if(ContextManager.isNeedShowDisasterPushDialog()) {
            ContextManager.setIsNeedShowDisasterPushDialog(false);
            // Only one start-up action runs per resume: the disaster push dialog first, then the
            // audio catch screen, otherwise the daily alert check.
            DisasterPushDialog_.intent(getActivity()).start();
        } else if (SecondScreenApplication.isNeedShowAudioCatch) {
            SecondScreenApplication.isNeedShowAudioCatch = false;
            ((AppActivity) getActivity()).showAudioCatch();
            // This early return skips the refresh, both timers, the receivers and the WebSocket
            // connection for this resume.
            return;
        } else {
            String lastDate = PersistentManager.getLastDate();
            String today = DateTimeManager.getDateKey(new Date());
            // The date key from DateTimeManager is compared with the last one saved by
            // onPageSelected; for example, a saved key from the day before and today's key differ,
            // so the alert is armed.
            if (today != null && !(today.equals(lastDate))) {
                if (PersistentManager.isCatchAlertEnabled()) {
                    mCatchAlertHadShown = false;
                }
            }
        }

        if (mIsNeedRefresh) {
            refresh();
        } else {
            // アダプタを刷新する。
            mPagerAdapter.notifyDataSetChanged();
        }

        mUpdateTimer = new Timer();
        // Runs immediately and then every 3000 ms on the Timer thread; the two ticker methods are
        // @UiThread and so are posted to the main thread.
        mUpdateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateInfoTicker();
                updateDisasterTicker();
                updateInterlocking();
            }
        }, 0, 3000);

        mPollingTimer = new Timer();
        // Runs immediately and then every 60000 ms; polling is @UiThread, so each run is posted to
        // the main thread.
        mPollingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                polling();
            }
        }, 0, 1000 * 60);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mConnectivityChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Reachability is checked again on connectivity changes only while a program is
                // interlocking, as set by updateInterlocking.
                if (ContextManager.isInterlocking()) {
                    // インターロック中のみ接続を確認する。
                    NetworkManager.checkReachable(getActivity());
                }
            }
        };
        getActivity().registerReceiver(mConnectivityChangeReceiver, filter);


        mProgramDetailReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // インターロックした番組情報を表示する
                mProgramInfoView.setVisibility(View.VISIBLE);
                mTimelineView.setVisibility(View.GONE);
            }
        };
        // Switches from the timeline to the interlocked program's info view when that notification
        // is broadcast.
        LocalBroadcastUtil.register(mProgramDetailReceiver, "notificationProgramDetail");


        mProgramDetailCloseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mProgramInfoView.setVisibility(View.GONE);
                mTimelineView.setVisibility(View.VISIBLE);
            }
        };
        LocalBroadcastUtil.register(mProgramDetailCloseReceiver, "notificationProgramDetailClose");


        // Clipping changes only need the rows rebound, because the adapter reads from the same
        // list.
        mClippingUpdateReceiver = LocalBroadcastUtil.register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mAdapter.notifyDataSetChanged();
            }
        }, "notificationClippingUpdated");


        mMetaReceivedReceiver = LocalBroadcastUtil.register(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra is read on the receiver's thread, but the list change and notify are
                // run on the UI thread.
                final TVMeta tvMeta = intent.getParcelableExtra("tv_meta");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tvMeta != null) {
                            // 更新
                            TVMeta.prependTo(mTvMetas, tvMeta);
                            // Animation is switched on for 500 ms so that only the newly prepended
                            // row animates.
                            mAdapter.setAnimation(true);
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    mAdapter.setAnimation(false);
                                }
                            }, 500);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }, "notificationMetaReceived");
        // Connected on each resume that gets this far.
        WebSocketManager.connect(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        // アイドルタイマーを元に戻す
        toggleIdleTimer(false);

        // インターロックを解除
        TVProgramManager.resetInterlocking();

        // 更新タイマーを停止
        if (mUpdateTimer != null) {
            // Cancelled timers cannot be restarted, so onResume always creates new ones.
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }

        if (mPollingTimer != null) {
            mPollingTimer.cancel();
            mPollingTimer = null;
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is hidden so it does not stay open over other screens.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        LocalBroadcastUtil.unregister(this.mClippingUpdateReceiver);

        if (mConnectivityChangeReceiver != null) {
            // Nulled after unregistering so this system receiver is not unregistered twice.
            getActivity().unregisterReceiver(mConnectivityChangeReceiver);
            mConnectivityChangeReceiver = null;
        }
        LocalBroadcastUtil.unregister(mProgramDetailReceiver);
        LocalBroadcastUtil.unregister(mProgramDetailCloseReceiver);
        LocalBroadcastUtil.unregister(mMetaReceivedReceiver);

        // A HUD left open by a pending search is dismissed here.
        ContextManager.dismissHUD(getActivity());
    }

    // リフレッシュ
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void refresh() {

        // ネットワークが通じるか確認
        if (!NetworkManager.checkReachable(getActivity())) {
            // When the network is unreachable nothing is reloaded and the existing pager and list
            // stay as they are.
            return;
        }

        // 番組情報取得
        TVProgramManager.getTopTvPrograms().continueWith(new Continuation<List<TVProgram>, Void>() {
            @Override
            public Void then(Task<List<TVProgram>> task) throws Exception {
                // A fresh pager adapter is built from the program list, then the pager jumps to
                // the program now on air.
                if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                    mTvPrograms = task.getResult();
                    mPagerAdapter = new TopFragmentPagerAdapter(getFragmentManager());
                    mViewPager.setAdapter(mPagerAdapter);
                    mPagerAdapter.setTvPrograms(mTvPrograms);
                    mPagerAdapter.notifyDataSetChanged();

                    // Iterate tvPrograms, and find a tvProgram which is now on air
                    scrollToNowOnAir();
                } else {
                    // Translates to a failed program fetch notice.
                    ToastUtil.showShortToast("番組情報の取得に失敗しました");
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

        // ヘッダー情報取得
        ApiManager.getHeader().continueWith(new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                // The headers list is replaced as a whole, so updateInfoTicker never sees a
                // half-filled list.
                if (!task.isFaulted() && !task.isCancelled()) {
                    Map<String, Object> result = task.getResult();

                    if (ApiManager.isSuccess(result)) {
                        List<Map<String, Object>> data = ApiManager.getMapListData(result);
                        mTvHeaders = new ArrayList<>();
                        for (Map<String, Object> dict : data) {
                            TVHeader tvHeader = new TVHeader(dict);
                            mTvHeaders.add(tvHeader);
                        }
                        updateInfoTicker();
                    } else {
                        ToastUtil.showShortToast("ヘッダー情報の取得に失敗しました");
                    }

                } else {
                    ToastUtil.showShortToast("通信に失敗しました");
                }
                return null;
            }
        });

        // The timeline is loaded here only when it is empty; otherwise the 60-second polling adds
        // new items.
        if (this.mTvMetas.isEmpty()) {
            ContextManager.showHUD(getActivity(), "読み込み中");
            this.search(false);
        }
    }

    // インフォマーキー更新
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    @UiThread
    protected void updateInfoTicker() {

        // The header is chosen for the program on the current pager page, not necessarily the one
        // on air.
        TVProgram tvProgram = getCurrentTvProgram();
        if (tvProgram == null) {
            return;
        }
        boolean isInterlocking = tvProgram.isNowInterlocking();

        TVHeader tvHeader = null;
        if (mTvHeaders != null) {
            for (TVHeader header : mTvHeaders) {
                // The first header that is now published and whose interlocking flag matches the
                // page's program is used.
                if (header.isNowOnPublish() && header.isInterlocking() == isInterlocking) {
                    tvHeader = header;
                    break;
                }
            }
        }

        if (tvHeader != null) {
            // The marquee is restarted only when the header id changes, so the 3-second timer does
            // not reset its scrolling each tick.
            if (mCurrentTvHeader == null || !mCurrentTvHeader.getHeaderId().equals(tvHeader.getHeaderId())) {

                mInfoMarqueeArea.setVisibility(View.VISIBLE);
                mTextInfoMarquee.setText(tvHeader.getHeaderText());
                mTextInfoMarquee.startMarquee();

                mCurrentTvHeader = tvHeader;
            }
        } else {

            // No matching header hides the bar and forgets the current header, so the next match
            // restarts the marquee.
            mInfoMarqueeArea.setVisibility(View.GONE);
            mTextInfoMarquee.clearMarquee();

            mCurrentTvHeader = null;
        }
    }

    // マーキー更新
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    @UiThread
    protected void updateDisasterTicker() {

        // Null or empty text, as set by loadDiasterTicker for an empty list, hides the disaster
        // bar.
        if (Strings.isNullOrEmpty(mNextTickerText)) {
            mDisasterMarqueeArea.setVisibility(View.GONE);
            mTextDisasterMarquee.clearMarquee();
        } else {
            // The marquee restarts only when the text differs from what is shown, so repeated
            // timer ticks with the same text leave it scrolling.
            if (!mNextTickerText.equals(mCurrentTickerText)) {

                mDisasterMarqueeArea.setVisibility(View.VISIBLE);
                mTextDisasterMarquee.setText(mNextTickerText);
                mTextDisasterMarquee.startMarquee();

                mCurrentTickerText = mNextTickerText;
            }
        }
    }

    // インターロック更新
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void updateInterlocking() {

        // Cleared first so that every early return below leaves interlocking off; it is set to
        // true only after both checks pass.
        ContextManager.setInterlocking(false);

        // 現在のプログラムを取得
        final TVProgram currentTVProgram = getCurrentTvProgram();
        if (currentTVProgram == null) {
            return;
        }

        // 現在のプログラムがインターロック対象かどうか
        if (!currentTVProgram.isGoingToInterlocking()) {
            // インターロック対象外の場合
            toggleIdleTimer(false);

            // 通知
            Bundle bundle = new Bundle();
            bundle.putParcelable("tv_program", currentTVProgram);
            bundle.putBoolean("interlocking", false);
            LocalBroadcastUtil.send("notificationInterlockingUpdated", bundle);
            return;
        }

        // 放送中でない場合は、インターロックをキャンセルする
        if (!currentTVProgram.isNowOnAir() && currentTVProgram.isGoingToInterlocking()) {
            toggleIdleTimer(false);

            // 通知
            Bundle bundle = new Bundle();
            bundle.putParcelable("tv_program", currentTVProgram);
            bundle.putBoolean("interlocking", false);
            LocalBroadcastUtil.send("notificationInterlockingUpdated", bundle);
            return;
        }

        ContextManager.setInterlocking(true);


        // スリープさせない
        toggleIdleTimer(true);

        // テレビ情報を取得
        if (!currentTVProgram.isInterlockingSettled()) {

            currentTVProgram.updateInterlocking().continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {

                    // Only completion is checked, so a faulted task still broadcasts interlocking
                    // true.
                    if (task.isCompleted()) {

                        Bundle bundle = new Bundle();
                        bundle.putParcelable("tv_program", currentTVProgram);
                        bundle.putBoolean("interlocking", true);
                        LocalBroadcastUtil.send("notificationInterlockingUpdated", bundle);

                        TopFragment.this.updateInfoTicker();

                    }
                    return null;
                }
            });

            // Pushed items for the program are fetched by its event_id and onair_date and added to
            // the front of the timeline.
            ApiManager.getPushedTimeLine(currentTVProgram.getValue("event_id"),
                    currentTVProgram.getValue("onair_date")
            ).continueWith(new Continuation<Map<String, Object>, Void>() {
                @Override
                public Void then(Task<Map<String, Object>> task) throws Exception {
                    if (task.isCompleted()) {
                        Map<String, Object> result = task.getResult();
                        if (ApiManager.isSuccess(result)) {
                            List<Map<String, Object>> retArray = ApiManager.getMapListData(result);
                            ArrayList<TVMeta> tvMetas = new ArrayList<>();
                            for (Map<String, Object> dict : retArray) {
                                // Each item map is copied into a new HashMap before it is wrapped
                                // in a TVMeta.
                                TVMeta metaData = new TVMeta(new HashMap<>(dict));
                                tvMetas.add(metaData);
                            }
                            // TVAメタデータの取得が終わった
                            TVMeta.prependTo(mTvMetas, tvMetas);
                            // 表示を更新
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);

        } else {

            // 通知
            Bundle bundle = new Bundle();
            bundle.putParcelable("tv_program", currentTVProgram);
            bundle.putBoolean("interlocking", true);
            LocalBroadcastUtil.send("notificationInterlockingUpdated", bundle);
        }
    }

    // アイドルタイマー調整
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    @UiThread
    protected void toggleIdleTimer(boolean isAwake) {

        // Returns quietly when the fragment is detached or has no window, since the flag lives on
        // the activity's window.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }

        if (isAwake) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    @UiThread
    public void scrollToNowOnAir() {
        if (mTvPrograms == null) {
            return;
        }
        final TVProgram nowOnAirTvProgram = getNowOnAirTvProgram();
        // When no program is on air, getNowOnAirTvProgram returns null, indexOf gives -1, and
        // ViewPager clamps that to the first page.
        int index = mTvPrograms.indexOf(nowOnAirTvProgram);
        mViewPager.setCurrentItem(index, false);
    }

    private TVProgram getCurrentTvProgram() {
        if (mTvPrograms == null ) {
            return null;
        }
        // Out-of-range positions, such as 0 with an empty program list, yield null instead of
        // throwing.
        final int currentItem = mViewPager.getCurrentItem();
        if (currentItem < 0 || currentItem >= mTvPrograms.size()) {
            return null;
        }
        return mTvPrograms.get(currentItem);
    }

    private TVProgram getNowOnAirTvProgram() {
        // Returns the first program in list order that reports being on air.
        for (TVProgram tvProgram : mTvPrograms) {
            if (tvProgram.isNowOnAir()) {
                return tvProgram;
            }
        }
        return null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    @Override
    public void onPageSelected(int position) {
        if (mTvPrograms == null)
            return;

        // The page's program is broadcast with its interlocking state so other screens follow the
        // selection.
        TVProgram tvProgram = getCurrentTvProgram();

        // 通知
        Bundle bundle = new Bundle();
        bundle.putParcelable("tv_program", tvProgram);
        bundle.putBoolean("interlocking", tvProgram.isNowInterlocking());
        LocalBroadcastUtil.send("notificationInterlockingUpdated", bundle);

        // ヘッダー画像表示・非表示
        if (position == 0) {
            mHeaderImageArrowLeft.setVisibility(View.GONE);
        } else {
            mHeaderImageArrowLeft.setVisibility(View.VISIBLE);
        }

        if (position == mTvPrograms.size() - 1) {
            mHeaderImageArrowRight.setVisibility(View.GONE);
        } else {
            mHeaderImageArrowRight.setVisibility(View.VISIBLE);
        }

        // 番組詳細表示・非表示
        String summary = tvProgram.getValue("program_exposition");
        if (!Strings.isNullOrEmpty(summary)) {
            mSummaryArea.setVisibility(View.VISIBLE);
            mTextSummary.setText(summary);
        } else {
            mSummaryArea.setVisibility(View.GONE);
        }

        String detail = tvProgram.getValue("program_descript");
        if (!Strings.isNullOrEmpty(detail)) {
            mDetailArea.setVisibility(View.VISIBLE);
            mTextDetail.setText(detail);
            // These links are handled by the movement method set in afterViews, which opens the
            // in-app browser.
            Linkify.addLinks(mTextDetail, Linkify.WEB_URLS);
        } else {
            mDetailArea.setVisibility(View.GONE);
        }

        // バナーセット
        List<TVBanner> topBanners = tvProgram.getTopBanners();
        if (topBanners != null && topBanners.size() > 0){
            // A new banner adapter is made only when the banner list differs from the shown one,
            // so paging between programs with equal banners keeps the pager.
            if (this.mTopBannerPagerAdapter == null || !topBanners.equals(mTopBannerPagerAdapter.getItems())) {
                mTopBannerPagerAdapter = new MultiBannerPagerAdapter(getFragmentManager());
                mTopBannerPager.setAdapter(mTopBannerPagerAdapter);
            }
            mTopBannerPagerAdapter.setTvBanners(topBanners);
            mTopBannerPager.setAutoScrolling(true);
            mTopBannerPager.updateCirculus();
            mTopBannerArea.setVisibility(View.VISIBLE);
        } else {
            mTopBannerArea.setVisibility(View.GONE);
        }

        List<TVBanner> bottomBanners = tvProgram.getBottomBanners();
        if (bottomBanners != null && bottomBanners.size() > 0) {
            if (this.mBottomBannerPagerAdapter == null || !bottomBanners.equals(mBottomBannerPagerAdapter.getItems())) {
                this.mBottomBannerPagerAdapter = new MultiBannerPagerAdapter(getFragmentManager());
                this.mBottomBannerPager.setAdapter(mBottomBannerPagerAdapter);
            }
            mBottomBannerPagerAdapter.setTvBanners(bottomBanners);
            mBottomBannerPager.setAutoScrolling(true);
            mBottomBannerPager.updateCirculus();
            mBottomBannerArea.setVisibility(View.VISIBLE);
        } else {
            mBottomBannerArea.setVisibility(View.GONE);
        }

        // The catch alert is offered only on a page with no visible banner, and only while it is
        // still due for the day.
        int top = this.mTopBannerArea.getVisibility();
        int bottom = this.mBottomBannerArea.getVisibility();

        if (!(top == View.VISIBLE) && !(bottom == View.VISIBLE) && !mCatchAlertHadShown) {
            // Today's date key is saved before showing the dialog, so the onResume check does not
            // arm the alert again that day.
            PersistentManager.setLastDate(DateTimeManager.getDateKey(new Date()));
            Intent intent = new Intent(getActivity(), CustomDialog.class);

            Bundle bundle1 = new Bundle();
            CustomDialogInfo customDialogInfo = new CustomDialogInfo();
            customDialogInfo.setMsg("現在放送中の番組を音声キャッチしますか？");
            customDialogInfo.setCheckBoxEnabled(true);
            customDialogInfo.setCheckBoxText("アプリ起動時に毎回この音声キャッチアラートを表示する");
            customDialogInfo.setPosiText("はい");
            // The positive button's listener goes through a static field rather than the bundle;
            // it sets the flag that the next onResume reads to open the audio catch screen.
            CustomDialogInfo.mOnPositiveButtonClickListener = new CustomDialogInfo.OnPositiveButtonClickListener() {
                @Override
                public void onPositiveButtonClick(View v) {
                    SecondScreenApplication.isNeedShowAudioCatch = true;
                }
            };
            bundle1.putParcelable(CustomDialogInfo.BUNDLE_KEY, customDialogInfo);
            intent.putExtras(bundle1);

            getActivity().startActivity(intent);
            // Marked as shown so later page changes in this session do not show the alert again.
            mCatchAlertHadShown = true;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Click(R.id.fragment_timeline_btn_search)
    protected void buttonSearchPressed() {

        // While the bar is open this button submits the typed keyword from page 1; while closed it
        // only opens the bar.
        if (isSearchOpened) {
            mSearchKeyword = mTextSearch.getText().toString();
            mSearchPage = 1;
            mListPosition = 1;
            ContextManager.showHUD(getActivity(), "読み込み中");
            search(false);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mButtonSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            // 検索オープン
            toggleSearchArea(true, true);

        }
    }

    @Click(R.id.fragment_timeline_btn_search_close)
    protected void buttonSearchClosePressed() {
        if (!isSearchOpened) {
            return;
        }

        // When a keyword is active, the field is cleared and a search runs with the empty keyword
        // to restore the unfiltered list.
        if (mSearchKeyword == null || mSearchKeyword.isEmpty()) {
        } else {
            mTextSearch.setText(null);
            // This must come before closing the bar, because buttonSearchPressed searches only
            // while isSearchOpened is still true.
            buttonSearchPressed();
        }
        toggleSearchArea(false, true);
    }

    @EditorAction(R.id.fragment_timeline_txt_search)
    protected void textSearchEditorAction(int actionId, KeyEvent event) {
        // The keyboard's search action does the same as pressing the search button while the bar
        // is open.
        if ( EditorInfo.IME_ACTION_SEARCH == actionId ){
            mSearchKeyword = mTextSearch.getText().toString();
            mSearchPage = 1;
            mListPosition = 1;
            ContextManager.showHUD(getActivity(), "読み込み中");
            search(false);

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mButtonSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    public void buttonCategoryPressed(Button button) {

        // The button's tag holds its category key; "0" stands for all categories and is stored as
        // the empty string.
        mSearchType = (String) button.getTag();
        if ("0".equals(mSearchType)) {
            mSearchType = "";
        }
        // Button states are updated before the search so the chosen category shows at once.
        updateCategoryState();
        mSearchPage = 1;
        mListPosition = 1;
        ContextManager.showHUD(getActivity(), "読み込み中");
        search(false);
    }


    // ポーリング
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    @UiThread
    protected void polling() {

        // Polling is skipped silently when the network is unreachable, so no HUD is shown then.
        if (!NetworkManager.isReachable()) {
            return;
        }
        ContextManager.showHUD(getActivity(), "読み込み中");
        // Polling always fetches page 1 and merges new items in without clearing the list.
        search(true);
        loadDiasterTicker();
    }

    // 検索
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void search(final boolean polling) {

        if (!NetworkManager.checkReachable(getActivity())) {
            ContextManager.dismissHUD(getActivity());
            // Both list spinners are stopped so pull-to-refresh and load-more can be triggered
            // again.
            mListView.onRefreshComplete();
            mListView.onLoadMoreComplete();
            // A failed load-more undoes the page increment; for example, page 2 raised to 3 goes
            // back to 2, so the next load-more asks for 3 again.
            if (!polling && mSearchPage > 1) {
                mSearchPage--;
            }
            return;
        }

        // The page is read before the async call, and polling overrides it to 1 without changing
        // mSearchPage.
        int page = mSearchPage;
        if (polling) {
            page = 1;
        }

        MetaManager.search(this.mSearchKeyword, this.mSearchType, page).continueWith(new Continuation<List<TVMeta>, Void>() {
            @Override
            public Void then(Task<List<TVMeta>> task) throws Exception {

                // HUD and spinners are cleared before the result checks so they are closed on
                // failure too.
                ContextManager.dismissHUD(getActivity());
                mListView.onRefreshComplete();
                mListView.onLoadMoreComplete();

                if (!task.isCompleted() || task.isFaulted() || task.isCancelled()) {
                    if (!polling && mSearchPage > 1) {
                        mSearchPage--;
                    }
                    return null;
                }

                List<TVMeta> tvMetas = task.getResult();
                if (polling) {
                    // Ids already in the list are collected so polling adds only unseen items.
                    Set<String> ids = new HashSet<>();
                    if (mTvMetas != null) {
                        for (TVMeta metaData : mTvMetas) {
                            String id = metaData.getValue("id");
                            ids.add(id);
                        }
                    } else {
                        mTvMetas = new ArrayList<>();
                    }
                    // Results are reversed and each unseen one inserted at index 0; for results A,
                    // B, C this inserts C, then B, then A, leaving A, B, C in their original order
                    // at the front.
                    Collections.reverse(tvMetas);
                    for (TVMeta metaData : tvMetas) {
                        String id = metaData.getValue("id");
                        if (!ids.contains(id)) {
                            mTvMetas.add(0, metaData);
                        }
                    }
                } else {
                    // A non-polling page 1 replaces the list; later pages append to it.
                    if (1 == mSearchPage) {
                        mTvMetas.clear();
                    }
                    mTvMetas.addAll(tvMetas);
                }

                // The whole list is then sorted newest first by getTimeForSort, since b is
                // compared with a.
                Collections.sort(mTvMetas, new Comparator<TVMeta>() {
                    @Override
                    public int compare(TVMeta a, TVMeta b) {
                        Date aDate = a.getTimeForSort();
                        Date bDate = b.getTimeForSort();
                        return bDate.compareTo(aDate);
                    }
                });

                if (mMetaCategories != null) {
                    mAdapter.setMetaCategories(mMetaCategories);
                }
                mAdapter.notifyDataSetChanged();
                // The row saved by refresh, load-more or item click is restored after rebinding.
                mListView.setSelection(mListPosition);

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void loadDiasterTicker() {

        ApiManager.getNewsTicker().continueWith(new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                // When the task is incomplete or the response fails, the previous ticker text is
                // kept.
                if (task.isCompleted()) {
                    Map<String, Object> result = task.getResult();
                    if (ApiManager.isSuccess(result)) {
                        Object tickerData = ApiManager.getData(result);
                        if (tickerData != null && tickerData instanceof List) {

                            List<Object> tickerAry = (List<Object>) tickerData;
                            if (tickerAry.size() > 0) {

                                // Non-null entries are joined with a run of spaces; for entries
                                // "a", null, "b" the text becomes "a", the spaces, then "b".
                                mNextTickerText = "";

                                for (Object str : tickerAry) {
                                    if (str == null) {
                                        continue;
                                    }
                                    if (mNextTickerText.length() != 0) {
                                        mNextTickerText +=
                                                "                           ";
                                    }
                                    mNextTickerText += str.toString();
                                }
                                // This return keeps the joined text; any other successful outcome
                                // falls through to null, which hides the bar.
                                return null;
                            }
                        }
                        mNextTickerText = null;
                    }
                }
                return null;
            }
        });
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void getCategories() {

        ApiManager.getCategory().continueWith(new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                if (task.isCompleted()) {
                    Map<String, Object> dict = task.getResult();
                    if (ApiManager.isSuccess(dict)) {
                        // The data is cast to a map from category key to name, and an "all" entry
                        // with key "0" is put first.
                        Map<String, String> dict1 = (Map<String, String>) ApiManager.getData(dict);
                        mMetaCategories = new ArrayList<>();
                        mMetaCategories.add(new MetaCategory("0", "すべて"));
                        // The order of the remaining categories follows the map's key iteration
                        // order.
                        for (String key : dict1.keySet()) {
                            mMetaCategories.add(new MetaCategory(key, dict1.get(key)));
                        }
                        buildCategoryButtons();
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
    @UiThread
    protected void buildCategoryButtons() {

        // The bar is rebuilt from a fixed set of keys in the order 0, 1, 4, 2, 3; only the first
        // two have labels, the rest rely on their drawables.
        mCategoryContainer.removeAllViews();
        mCategoryContainer.addView(createButton("全て", "0", R.drawable.timeline_btn_category_selector));
        mCategoryContainer.addView(createButton("番組タイムライン", "1", R.drawable.timeline_btn_category_selector));
        mCategoryContainer.addView(createButton("", "4", R.drawable.timeline_btn_category_selector4));
        mCategoryContainer.addView(createButton("", "2", R.drawable.timeline_btn_category_selector2));
        mCategoryContainer.addView(createButton("", "3", R.drawable.timeline_btn_category_selector3));
        // The selection state is applied after every rebuild, since new buttons start enabled.
        updateCategoryState();
    }

    public Button createButton(String title, String key, int resId) {
        Activity context = getActivity();
        Button button = new CategoryButton(context);
        // The key is also used as the view id, so it must parse as an integer or Integer.valueOf
        // throws NumberFormatException.
        button.setId(Integer.valueOf(key).intValue());
        button.setText(title);
        button.setTag(key);
        button.setBackgroundResource(resId);
        button.setTextColor(getResources().getColorStateList(R.color.app_btn_text_selector));
        button.setTextSize(12);
        // Padding and height are converted with DeviceUtil.getPx, while the 8 margins below are
        // raw pixels.
        button.setPadding(
                        DeviceUtil.getPx(context, 5),
                        0,
                        DeviceUtil.getPx(context, 5),
                        DeviceUtil.getPx(context, 10));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buttonCategoryPressed((Button) view);
            }
        });
        LinearLayout.LayoutParams parms = LayoutUtil.getLinearLayoutParams(false, true);
        parms.leftMargin = 8;
        parms.rightMargin = 8;
        parms.height = DeviceUtil.getPx(context, 40);
        button.setLayoutParams(parms);
        return button;
    }

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void updateCategoryState() {

        for (int i = 0; i < mCategoryContainer.getChildCount(); i++) {
            Button button = (Button) mCategoryContainer.getChildAt(i);
            // The selected button is disabled and white; the empty search type selects child 0,
            // which is the "all" button.
            if (mSearchType != null
                    && mSearchType.equals(button.getTag())) {
                // For example, type "2" selects child index 3, because the children are built in
                // the order 0, 1, 4, 2, 3.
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

    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    void toggleSearchArea(boolean show, boolean animation) {

        // A zero duration applies the new layout at once, as in the first call from afterViews.
        long animationDuration = 0;
        if (animation) {

            animationDuration = 200;
        }

        // The search bar slides to x 0 when shown and to minus 245 converted units when hidden.
        mTimelineSearch.animate().x(show ? 0 : -DeviceUtil.getPx(getActivity(), 245)).setDuration(animationDuration);

        // ヘッダーをアニメーションさせる
        mTimelineHeader.startAnimation(new HeightAnimation(
                mTimelineHeader,
                mTimelineHeader.getHeight(),
                DeviceUtil.getPx(getActivity(), show ? 100 : 50),
                animationDuration));


        // フィルタSPACER をアニメーションさせる
        mTimelineSearchSpacer.startAnimation(new WidthAnimation(
                mTimelineSearchSpacer,
                show ? DeviceUtil.getPx(getActivity(), 50) : 0,
                show ? 0 : DeviceUtil.getPx(getActivity(), 50),
                animationDuration));


        // The flag is set at once, before the animations end, so a quick second tap already
        // submits a search.
        isSearchOpened = show;
    }
}
