/*
 * Shows a weekly TV program grid with one vertical column per broadcast date, plus fixed hour and
 * date headers that follow the table's scrolling. A week tab calls loadTvGuide, which fetches
 * programs through ApiManager and hands them to updateTvGuide to build the grid. Two global-layout
 * passes then run. The first gives each minute the same height in every column so that times line
 * up across dates. The second centres the current-time line and today's column. Each grid view
 * carries a CellInfo tag, and mTableCells keeps the built cells so updateCells can refresh the
 * alarm, bookmark and info buttons.
 */
package jp.co.syrodex.secondscreen.ui.fragment.tvguide;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.manager.tv.BookmarkManager;
import jp.co.syrodex.secondscreen.manager.tv.DateTimeManager;
import jp.co.syrodex.secondscreen.manager.tv.alarm.TVAlarmManager;
import jp.co.syrodex.secondscreen.model.TVAlarm;
import jp.co.syrodex.secondscreen.model.TVProgram;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseFragment;
import jp.co.syrodex.secondscreen.ui.view.HeaderDiagonalScrollView;
import jp.co.syrodex.secondscreen.util.DateFormatUtil;
import jp.co.syrodex.secondscreen.util.ToastUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.ViewsById;

@EFragment(R.layout.fragment_tvguide)
public class TVGuideFragment extends BaseFragment {

    static final String TAG = TVGuideFragment.class.getSimpleName();
    /**
     * Request code passed to requestPermissions when a cell's alarm button finds either calendar
     * permission missing.
     */
    private static final int TAG_CODE_PERMISSION_CALENDER = 1;

    /**
     * Set while a bookmark add or delete request is running, so further bookmark taps are ignored.
     * The request's continuation clears it on the UI thread whether the request succeeded or
     * failed.
     */
    boolean mIsProcessing;
    /**
     * Week last passed to loadTvGuide. It is stored before the network check, so it changes even
     * when the load stops there.
     */
    Week mSelectedWeek;

    @ViewsById({ R.id.fragment_tvguide_btn_last_week, R.id.fragment_tvguide_btn_this_week, R.id.fragment_tvguide_btn_next_week })
    List<TextView> mTabButtons;

    @ViewById(R.id.fragment_tvguide_table_header_left)
    ScrollView mLeftHeader;

    @ViewById(R.id.fragment_tvguide_table_header_left_inner)
    LinearLayout mLeftHeaderInner;

    @ViewById(R.id.fragment_tvguide_table_header_top)
    HorizontalScrollView mTopHeader;

    @ViewById(R.id.fragment_tvguide_table_header_top_inner)
    LinearLayout mTopHeaderInner;

    @ViewById(R.id.fragment_tvguide_btn_last_week)
    Button mButtonLastWeek;

    @ViewById(R.id.fragment_tvguide_btn_this_week)
    Button mButtonThisWeek;

    @ViewById(R.id.fragment_tvguide_btn_next_week)
    Button mButtonNextWeek;

    @ViewById(R.id.fragment_tvguide_table_inner)
    HeaderDiagonalScrollView mTableInner;

    @ViewById(R.id.fragment_tvguide_table_container)
    LinearLayout mTableContainer;

    @ViewById(R.id.fragment_tvguide_table_current_time_indicator)
    View mCurrentTimeIndicator;

    /**
     * Built grid cells: one list per date column, with spacers and program cells in top-to-bottom
     * order. It stays null until updateTvGuide first builds a non-empty grid, which is why
     * onResume checks it before calling updateCells.
     */
    List<List<View>> mTableCells;

    /**
     * Declaration order matters because loadTvGuide indexes WeekRange.ranges by ordinal, so
     * LAST_WEEK, THIS_WEEK and NEXT_WEEK must stay in slots 0, 1 and 2.
     */
    static enum Week {
        LAST_WEEK,
        THIS_WEEK,
        NEXT_WEEK
    }

    /**
     * Wires the scrolling and loads the current week once the views are bound. The tab buttons
     * keep whatever enabled state the layout gives them.
     */
    @AfterViews
    protected void afterViews() {
        setupTitlebar("番組表", false);

        // タッチイベントを無視するタッチリスナ
        View.OnTouchListener ignoreTouch = new View.OnTouchListener() {
            @Override
			@SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch, so the fixed headers can't be dragged by
                // hand and move only through the scrollTo calls driven by the table.
                return true;
            }
        };

        // 固定ヘッダのタッチイベントを無視
        mLeftHeader.setOnTouchListener(ignoreTouch);
        mTopHeader.setOnTouchListener(ignoreTouch);

        // 表部分の縦/横スクロールイベント
        mTableInner.addScrollListenr(new HeaderDiagonalScrollView.ScrollListenr() {
            @Override
            public void scrollBy(int x, int y) {
            }

            @Override
            public void onTouchEvent(MotionEvent event) {
            }

            @Override
            public void fling(int velocityX, int velocityY) {
            }
        });

        // 表部分のスクロール位置に合わせて固定ヘッダをスクロール
        mTableInner.setOnScrollViewListener(new HeaderDiagonalScrollView.ScrollViewListener() {
            @Override
            public void onScrollChanged(HeaderDiagonalScrollView scrollView, int x, int y, int oldx, int oldy) {
                // The left header follows only vertical scrolling and the top header only
                // horizontal scrolling. This keeps hour labels beside their rows and date labels
                // above their columns.
                mLeftHeader.scrollTo(0, y);
                mTopHeader.scrollTo(x, 0);
            }
        });

        // 今週の番組を読み込み
        loadTvGuide(Week.THIS_WEEK);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fragment復帰時
        if (mTableCells != null) {
            // Only the button states are refreshed on return, because alarms or bookmarks may have
            // changed while the fragment was away. The grid is not reloaded from the network.
            updateCells();
        }
    }

    @Override
    public void onPause() {
        // A load still running when the fragment is left would otherwise keep the HUD on screen,
        // since its callbacks may never reach their own dismiss.
        super.onPause();

        // Fragmentを抜ける際に読み込み中のぐるぐるを消す
        ContextManager.dismissHUD(getActivity());
    }

    // 先週タブボタン押下
    @Click(R.id.fragment_tvguide_btn_last_week)
    protected void buttonTabLastWeekPressed() {
        // The pressed tab is disabled so the same week can't be requested again by a second tap,
        // and the other two tabs become selectable again.
        mButtonLastWeek.setEnabled(false);
        mButtonThisWeek.setEnabled(true);
        mButtonNextWeek.setEnabled(true);
        loadTvGuide(Week.LAST_WEEK);
    }

    // 今週タブボタン押下
    @Click(R.id.fragment_tvguide_btn_this_week)
    protected void buttonTabThisWeekPressed() {
        mButtonLastWeek.setEnabled(true);
        mButtonThisWeek.setEnabled(false);
        mButtonNextWeek.setEnabled(true);
        loadTvGuide(Week.THIS_WEEK);
    }

    // 来週タブボタン押下
    @Click(R.id.fragment_tvguide_btn_next_week)
    protected void buttonTabNextWeekPressed() {
        mButtonLastWeek.setEnabled(true);
        mButtonThisWeek.setEnabled(true);
        mButtonNextWeek.setEnabled(false);
        loadTvGuide(Week.NEXT_WEEK);
    }

    // アラームリスト ボタン押下
    @Click(R.id.fragment_tvguide_btn_alarm_list)
    protected void buttonAlarmListPressed() {
        ((AppActivity) getActivity()).showAlarmList();
    }

    // 読み込み処理
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void loadTvGuide(Week week) {
        // 選択された週で番組表を更新する
        mSelectedWeek = week;

        // 時期別の[from-to]を作成
        WeekRange.initialize();
        // Ranges are rebuilt on every load, so they follow the current date. The lookup relies on
        // Week ordinals matching the three array slots.
        WeekRange range = WeekRange.ranges[week.ordinal()];

        // ネットワーク接続確認
        if (!NetworkManager.checkReachable(getActivity())) { return; }

        // 読み込み中にする
        ContextManager.showHUD(getActivity(), "読み込み中");

        // 番組表取得API
        ApiManager.getTvGuide(range.from, range.to).continueWith(new Continuation<Map<String, Object>, Void>() {
            // Runs on the UI thread through Task.UI_THREAD_EXECUTOR. On API success the HUD stays
            // up until updateTvGuide finishes its first layout pass. Both failure branches close
            // it here.
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                // 結果取得
                if (task.isCompleted()) {
                    // レスポンスからmap取得
                    Map<String, Object> response = task.getResult();

                    // レスポンスステータスからAPIレスポンスの成功/失敗判定
                    if (ApiManager.isSuccess(response)) {
                        // API成功時

                        // レスポンスdataからmapのlistを作成
                        List<Map<String, Object>> data = ApiManager.getMapListData(response);

                        // mapのlistからTVProgramのlistを作成
                        List<TVProgram> programs = new ArrayList<>();
                        for (Map<String, Object> program : data) {
                            // Each response map is copied into a new HashMap before a TVProgram is
                            // built from it, so programs don't hold the response's own map
                            // objects.
                            programs.add(new TVProgram(new HashMap<>(program)));
                        }

                        // 番組表表示更新
                        updateTvGuide(programs);
                    } else {
                        // APIエラー時

                        // 読み込み中を解除
                        ContextManager.dismissHUD(getActivity());
                    }
                } else {
                    // API通信失敗時

                    // 読み込み中を解除
                    ContextManager.dismissHUD(getActivity());
                }

                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    // 番組表を描画
    @SuppressLint("InflateParams")
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    @UiThread
    protected void updateTvGuide(final List<TVProgram> programs) {
        // 表にviewを配置する前にまずviewを全て削除
        mTableContainer.removeAllViews();
        // Clearing happens before the empty check, so a week with no programs shows an empty grid
        // rather than the previous week's.
        mLeftHeaderInner.removeAllViews();
        mTopHeaderInner.removeAllViews();

        // TVProgramのリストが空の場合
        if ((programs == null) || programs.isEmpty()) {
            // For a null or empty list the HUD is closed and a toast shown. mTableCells keeps
            // whatever it held before.
            ContextManager.dismissHUD(getActivity());
            ToastUtil.showLongToast("この期間の番組表を取得できませんでした");
            return;
        }

        // Fragmentがattachされていない（onDestroyViewが実行されたFragment）
        if (!isAdded() || isRemoving()) { return; }

        // LayoutInflaterをFragmentから取得
        final LayoutInflater transformer = getActivity().getLayoutInflater();

        // TVProgramのリストを日付毎の構造に変換（多次元リスト）
        final List<List<TVProgram>> multiProgramList = new ArrayList<>();
        String prevDate = "";
        List<TVProgram> subProgramList = null;
        // A new column starts whenever a program's date key differs from the one before it, so the
        // input must arrive grouped by date. For example, keys A, A, B, A give three columns: A,
        // B, then a second A.
        for (final TVProgram program : programs) {
            String date = program.getOnAirDateKey();

            if (!prevDate.equals(date)) {
                subProgramList = new ArrayList<>();
                multiProgramList.add(subProgramList);
                prevDate = date;
            }

            subProgramList.add(program);
        }

        // 左固定ヘッダの作成（4時～27時の1時間毎）
        final List<View> leftHeaderCells = new ArrayList<>();
        // Builds 24 hour rows labelled cnt + 4, so from 4 to 27. Each row's tag starts at cnt *
        // 3600 and lasts 3600 seconds; for example, cnt 2 is labelled 6 and starts at 7200. The
        // heights taken from dimension resources are replaced later by the layout pass.
        for (int cnt = 0; cnt < 24; cnt ++) {
            View item = transformer.inflate(R.layout.fragment_tvguide_table_header_left_cell, null);
            TextView txtTitle = (TextView) item.findViewById(R.id.fragment_tvguide_table_header_left_cell_txt_hour);
            txtTitle.setText(String.valueOf(cnt + 4));
            item.setTag(new CellInfo(CellInfo.Type.LEFT_HEADER, cnt * 60 * 60, 60 * 60, null));
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.table_v_header_width), getResources().getDimensionPixelSize(R.dimen.table_v_header_item_height));
            mLeftHeaderInner.addView(item, param);
            leftHeaderCells.add(item);
        }

        // 上固定ヘッダの作成（月日・曜日を一括）
        final List<View> topHeaderCells = new ArrayList<>();
        for (List<TVProgram> subList : multiProgramList) {
            // Each column header takes its first program's on-air date. That date is also stored
            // in the tag so the scroll pass can find today's column by index.
            final TVProgram program = subList.get(0);
            View item = transformer.inflate(R.layout.fragment_tvguide_table_header_top_cell, null);
            TextView txtTitle = (TextView) item.findViewById(R.id.fragment_tvguide_table_header_top_cell_txt_date);
            txtTitle.setText(DateFormatUtil.format("M月d日(E)", program.getOnAirDate()));
            CellInfo cellInfo = new CellInfo(CellInfo.Type.TOP_HEADER, 0, 0, null);
            cellInfo.date = program.getOnAirDate();
            item.setTag(cellInfo);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.table_h_header_item_width), getResources().getDimensionPixelSize(R.dimen.table_h_header_height));
            mTopHeaderInner.addView(item, param);
            topHeaderCells.add(item);
        }

        // 表部分のviewを作成
        final List<List<View>> multiCellList = new ArrayList<>();
        for (final List<TVProgram> subList : multiProgramList) {
            List<View> subCellList = new ArrayList<>();
            for (int cnt = 0; cnt < subList.size(); cnt ++) {
                TVProgram program = subList.get(cnt);
                long spacerStart = 0;
                long spacerDuration = 0;

                // Offsets are seconds from the top of the table. A first program starting at 1800
                // gives a spacer from 0 for 1800. A previous end of 5400 followed by a start of
                // 7200 gives a spacer from 5400 for 1800. Back-to-back or overlapping programs
                // give a duration of zero or less, so no spacer is added.
                if (cnt == 0) {
                    // 先頭の番組のスペーサーduration算出（表の先頭～番組開始時間がスペーサーの時間）
                    spacerStart = 0;
                    spacerDuration = program.getStartOffset();
                } else {
                    // 先頭以外の番組のスペーサーduration算出（前番組終了時間～当番組開始時間がスペーサーの時間）
                    spacerStart = subList.get(cnt - 1).getEndOffset();
                    spacerDuration = program.getStartOffset() - subList.get(cnt - 1).getEndOffset();
                }

                // スペーサーがあるかどうかチェック
                if (0 < spacerDuration) {
                    // スペーサーあり

                    // スペーサーviewの作成
                    CellInfo spacerTag = new CellInfo(CellInfo.Type.SPACER, spacerStart, spacerDuration, null);
                    View spacerView = transformer.inflate(R.layout.fragment_tvguide_table_spacer, null);
                    spacerView.setTag(spacerTag);

                    // 追加
                    subCellList.add(spacerView);
                }

                // 番組viewの作成
                CellInfo cellTag = new CellInfo(CellInfo.Type.CELL, program.getStartOffset(), program.getDuration(), program);
                View cellView = transformer.inflate(R.layout.fragment_tvguide_table_cell, null);
                cellView.setTag(cellTag);
                // Text, click handlers and button states are bound once here. Later refreshes go
                // only through updateCellState via updateCells.
                configureCell(cellView, program);

                // 追加
                subCellList.add(cellView);

                // 最終番組の場合は末端のスペーサーduration算出確認（最終番組終了時間～表の末尾がスペーサーの時間）
                if (cnt == (subList.size() - 1)) {
                    spacerStart   = program.getEndOffset();
                    // A trailing spacer fills from the last program's end to 86400. For example, a
                    // last program ending at 82800 gets a spacer from 82800 lasting 3600.
                    spacerDuration = 86400 - program.getEndOffset();

                    // スペーサーがあるかどうかチェック
                    if (0 < spacerDuration) {
                        // スペーサーあり

                        // スペーサーviewの作成
                        CellInfo spacerTag = new CellInfo(CellInfo.Type.SPACER, spacerStart, spacerDuration, null);
                        View spacerView = transformer.inflate(R.layout.fragment_tvguide_table_spacer, null);
                        spacerView.setTag(spacerTag);

                        // 追加
                        subCellList.add(spacerView);
                    }
                }
            }
            // Column order matches multiProgramList and topHeaderCells. The scroll pass relies on
            // this when it treats a top-header index as a column position.
            multiCellList.add(subCellList);
        }

        // リストをフィールド変数に保存
        mTableCells = multiCellList;


        // 上固定ヘッダの幅/縦スクロールViewの幅/番組表のcellの幅 全て統一
        final int itemWidth = getResources().getDimensionPixelSize(R.dimen.table_h_header_item_width);

        // 各日付の列を作成
        for (int cnt = 0; cnt < multiCellList.size(); cnt ++) {
            final List<View> subList = multiCellList.get(cnt);

            // LinearLayoutの作成（各日付列の縦軸のコンテナ）
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            // Columns use the same width as the top header cells so they sit under their date
            // labels. Heights wrap content, so the first layout gives each cell its natural height
            // for the global-layout pass to measure.
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(layoutParam);

            // 作成済みの番組表cell を 列にセット
            for (int cnt2 = 0; cnt2 < subList.size(); cnt2 ++) {
                View cellView = subList.get(cnt2);
                LinearLayout.LayoutParams cellParam = new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                cellView.setLayoutParams(cellParam);
                layout.addView(cellView);
            }

            // 列を番組表に追加
            mTableContainer.addView(layout);
        }

        // viewの描画完了時に呼び出されるコールバック
        final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so this pass runs once. The height changes it makes
                // trigger further layouts, and each rerun would keep adding to estimatedScale.
                mTableContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // 番組表のcell位置/高さ算出

                // 表部分のviewからscaleを算出（算出用に各列のリストを複製）
                final List<List<View>> workCellList = new ArrayList<>();
                // Each column list is copied so heads can be dropped while walking the minutes
                // without changing multiCellList, which is also stored in mTableCells.
                for (List<View> subList : multiCellList) {
                    List<View> workSubList = new ArrayList<>();
                    for (View view : subList) {
                        CellInfo tag = (CellInfo) view.getTag();
                        // The measured natural height is raised to at least 60 px. Scale is then
                        // the pixels per second needed to show the view at that height; for
                        // example, 90 px over 1800 seconds gives 0.05.
                        tag.height = view.getHeight();
                        if (60 > tag.height) {
                            tag.height = 60;
                        }
                        tag.scale  = (double) tag.height / tag.duration;
                        workSubList.add(view);
                    }
                    workCellList.add(workSubList);
                }

                // 放送日の開始からの経過秒数を算出
                Date current = DateTimeManager.getTvDate(new Date());
                // Seconds elapsed between now and the date DateTimeManager.getTvDate returns for
                // now. Minutes starting before this value lie above the current-time line.
                long offsetTime = (System.currentTimeMillis() - current.getTime()) / 1000;

                // 高さを同じにするためにscaleの倍率を合わせる（2日以降の番組表の欄も同じ）

                // 24時間分を1分毎に処理を行う
                double currentTop = 0;
                // Each of the 1440 minutes takes the largest head scale across all columns, and
                // every column's head view adds that value to its estimatedScale. This gives the
                // minute the same height in every column: with heads at 0.05 and 0.1, both receive
                // 0.1, which is 6 px once multiplied by 60. A head is dropped only when the next
                // view starts exactly at the following minute, so a column's last view stays head
                // to the end and starts must fall on whole minutes to advance.
                for (int hourIndex = 0; hourIndex < 24; hourIndex ++) {
                    for (int minuteIndex = 0; minuteIndex < 60; minuteIndex ++) {
                        long minuteStart = ((hourIndex * 60) + minuteIndex) * 60;  // この値が表のオフセットに相当する

                        // 一分毎の基準上限scaleを取得
                        double maxScale = 0;
                        // maxScale starts at 0, so it ends as the largest head scale among the
                        // non-empty columns.
                        for (List<View> subList : workCellList) {
                            // 次の位置に相当するviewがまだあるかどうかチェック
                            if (0 < subList.size()) {
                                // viewあり

                                // 最大値を取得
                                maxScale = Math.max(maxScale, ((CellInfo) subList.get(0).getTag()).scale);
                            }
                        }

                        // 最大値をスケール値として加算し、次のviewが次の1分から始まる場合は先頭のviewを削除する
                        for (List<View> subList : workCellList) {
                            // 次の位置に相当するviewがまだあるかどうかチェック
                            if (0 < subList.size()) {
                                // viewあり
                                ((CellInfo) subList.get(0).getTag()).estimatedScale += maxScale;  // ここのestimatedScaleの合計が高さ像に相当する

                                // 次の次の位置に相当するviewがまだあるかどうかチェック
                                if (1 < subList.size()) {
                                    // viewあり

                                    // 次のviewが次の1分から始まるかどうかチェック
                                    if (((CellInfo) subList.get(1).getTag()).start == (minuteStart + 1 * 60)) {
                                        // 先頭のviewの終了

                                        // 先頭のviewを削除
                                        subList.remove(0);
                                    }
                                }
                            }
                        }

                        // 左固定ヘッダにスケール値を設定
                        ((CellInfo) leftHeaderCells.get(hourIndex).getTag()).estimatedScale += maxScale;

                        // 現在時刻までの分をtopに加算
                        if (minuteStart < offsetTime) {
                            // Summing the same per-minute row scales that size the cells places
                            // the time line on the matching row in every column.
                            currentTop += maxScale;
                        }
                    }
                }

                // Multiplying by 60 turns the summed per-second scales of one-minute steps into
                // pixels, the same factor used for cell heights. For example, a currentTop of 10.5
                // gives 630 px.
                final double finalBorderY = 60 * currentTop;

                // 表部分のviewの高さを補正
                for (List<View> subList : multiCellList) {
                    for (int cnt = 0; cnt < subList.size(); cnt ++) {
                        View view = subList.get(cnt);
                        CellInfo cellInfo = (CellInfo) view.getTag();
                        // A view's final height is 60 times its estimatedScale, truncated to int.
                        // For example, 30 minutes at 0.1 gives 3.0 and so 180 px.
                        double estimatedHeight = 60 * cellInfo.estimatedScale;

                        // レイアウトの高さ補正
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                        params.height = (int) estimatedHeight;
                        view.setLayoutParams(params);

                        // layoutに合わせるための処理
                        View cell = view.findViewById(R.id.fragment_tvguide_table_cell_inner);
                        FrameLayout.LayoutParams cellParams = (FrameLayout.LayoutParams) cell.getLayoutParams();
                        // The inner view is set to fill the resized cell. Every view in the grid,
                        // spacers included, must contain this id with FrameLayout params, or the
                        // lookup and cast fail.
                        cellParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                        cell.setLayoutParams(cellParams);
                    }
                }

                // 左固定ヘッダ補正
                for (int cnt = 0; cnt < leftHeaderCells.size(); cnt ++) {
                    View view = leftHeaderCells.get(cnt);
                    CellInfo cellInfo = (CellInfo) view.getTag();
                    // Each hour label receives the sum of that hour's per-minute maxima, so its
                    // height matches the same hour in every column.
                    double estimatedHeight = 60 * cellInfo.estimatedScale;

                    // レイアウトの高さ補正
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                    params.height = (int) estimatedHeight;
                    view.setLayoutParams(params);

                    // layoutに合わせるための処理
                    View cell = view.findViewById(R.id.fragment_tvguide_table_cell_inner);
                    FrameLayout.LayoutParams cellParams = (FrameLayout.LayoutParams) cell.getLayoutParams();
                    cellParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                    cell.setLayoutParams(cellParams);
                }

                // 時間のインジケータのレイアウト補正
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCurrentTimeIndicator.getLayoutParams();
                // The margin takes finalBorderY as it is because that value is already in pixels.
                // The width spans the whole table container so the line crosses every column.
                params.topMargin  = (int) finalBorderY;  // px単位でよい ( * scale は行わない)
                params.leftMargin = 0;
                params.width = mTableContainer.getWidth();
                mCurrentTimeIndicator.setLayoutParams(params);

                // レイアウト計算後のコールバック (高さを設定してscrollをかける)
                final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener2 = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // This listener runs after the corrected heights are laid out, so
                        // getHeight and getWidth report the new sizes; it removes itself after one
                        // run. positionY centres the time line and is clamped between 0 and the
                        // content height minus the viewport height. For example, a line at 1000 px
                        // in a 600 px viewport gives 700 when the content is tall enough.
                        mTableInner.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // ## 縦スクロールの位置補正 ##
                        // -- y --
                        // 時間表示の位置が中央になるように縦スクロールの位置を算出
                        int positionY = Math.max(Math.min((int) (finalBorderY - (mTableInner.getHeight() / 2)), mTableContainer.getHeight() - mTableInner.getHeight()), 0);

                        // -- x --
                        // 当日の時間に合わせて、表の横軸位置を修正
                        String todayKey = DateTimeManager.getDateKey(DateTimeManager.getTvDate(new Date()));
                        int positionX = 0;
                        // Today's column is found by comparing date keys. With a header width of
                        // 200, index 3 and a 400 px viewport, positionX is 600 - 200 + 100 = 500
                        // before clamping. When no column matches, positionX stays 0 and the table
                        // starts at the left.
                        for (int cnt = 0; cnt < topHeaderCells.size(); cnt ++) {
                            View view = topHeaderCells.get(cnt);
                            CellInfo cellInfo = (CellInfo) view.getTag();
                            String key = DateTimeManager.getDateKey(cellInfo.date);

                            // 当日かどうかチェック
                            if (todayKey.equals(key)) {
                                // 当日と一致する場合

                                // 中央にスクロールするように横軸スクロールの位置を算出
                                positionX = ((view.getWidth() * cnt) - (mTableInner.getWidth() / 2)) + (view.getWidth() / 2);
                                break;
                            }
                        }

                        // mximum移動範囲を超えないようにする
                        positionX = Math.max(Math.min(positionX, mTableContainer.getWidth() - mTableInner.getWidth()), 0);

                        // スクロール位置補正
                        mTableInner.scrollTo(positionX, positionY);
                        // The table and both headers are set to the same offsets together, so they
                        // start aligned.
                        mLeftHeader.scrollTo(0, positionY);
                        mTopHeader.scrollTo(positionX, 0);
                    }
                };

                // レイアウト補正完了のobserverセット
                mTableInner.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener2);

                // 計算完了通知
                ContextManager.dismissHUD(getActivity());
            }
        };

        // レイアウト補正完了のobserverセット
        mTableContainer.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    // 番組表テーブルのcell更新
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void configureCell(final View view, final TVProgram tvProgram) {
        // AQuery wraps this cell's view, so each id lookup below is scoped to this one cell.
        final AQuery $ = new AQuery(view);

        // 番組開始・番組名・アラーム・お気に入り・概要ボタンの設定

        // 開始時刻
        $.id(R.id.fragment_tvguide_table_cell_txt_time).text(DateFormatUtil.format("H:mm", tvProgram.getOnAirStartDateTime()));

        // 番組名
        $.id(R.id.fragment_tvguide_table_cell_txt_program_name).text(tvProgram.getValue("program_name")).getView().setOnClickListener(new View.OnClickListener() {
            // A tap on the program name opens the browser only when the program has a detail page.
            // Otherwise the tap does nothing.
            @Override
            public void onClick(View v) {
                // 詳細ページがあるかチェック
                if (tvProgram.hasDetailPage()) {
                    ((AppActivity) getActivity()).showBrowser(tvProgram.getDetailUrl());
                }
            }
        });

        // 「アラーム」ボタン 押下
        $.id(R.id.fragment_tvguide_table_cell_btn_alarm).getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permissions are requested when either calendar permission is missing. With
                // both granted, the alarm is toggled.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    // This tap only requests the permissions; the alarm is not toggled. With both
                    // granted, a later tap takes the else branch.
                    FragmentCompat.requestPermissions(TVGuideFragment.this, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, TAG_CODE_PERMISSION_CALENDER);
                } else {
                    TVAlarm tvAlarm = tvProgram.getTvAlarm();

                    // アラームセット状況に応じて処理優先
                    if (TVAlarmManager.isAlarmSet(tvAlarm)) {
                        // セット済

                        // アラーム解除
                        TVAlarmManager.cancelAlarm(getActivity(), tvAlarm);
                    } else {
                        // 未セット

                        // アラーム登録
                        TVAlarmManager.setAlarm(getActivity(), tvAlarm);
                    }

                    // All cells are refreshed rather than just this one, through the stored
                    // mTableCells.
                    updateCells();
                }
            }
        });

        // 「おきにいり」ボタン 押下
        $.id(R.id.fragment_tvguide_table_cell_btn_bookmark).getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ネットワーク接続確認
                if (!NetworkManager.checkReachable(getActivity())) return;

                // 処理中は処理しない
                if (mIsProcessing) return;

                // 処理中状態
                mIsProcessing = true;

                // サイトidを取得
                String programId = tvProgram.getValue("site_id");

                // The program's site_id is the bookmark key. mIsProcessing is set only after the
                // network check passes, so an unreachable network leaves the flag unchanged.
                if (BookmarkManager.isBookmarked(programId)) {
                    // 既にブックマーク済みの場合

                    // ブックマークから削除
                    BookmarkManager.delBookmark(programId).continueWith(new Continuation<Void, Void>() {
                        @Override
                        public Void then(Task<Void> task) throws Exception {
                            // 処理完了通知
                            mIsProcessing = false;

                            // The flag is cleared before the result is checked, so a failed or
                            // cancelled request also unblocks later taps. Success requires the
                            // task to be neither faulted nor cancelled.
                            if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                                // API成功時

                                // ButtonのselectedをsetしてbackgroundImageを変更
                                updateCells();
                            } else {
                                // キャンセルや失敗時

                                // 削除失敗通知
                                ToastUtil.showShortToast("お気に入りの解除に失敗しました");
                            }
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
                } else {
                    // まだブックマーク登録されていない場合

                    // ブックマークに追加
                    BookmarkManager.addBookmark(programId).continueWith(new Continuation<Void, Void>() {
                        @Override
                        public Void then(Task<Void> task) throws Exception {
                            // 処理完了通知
                            mIsProcessing = false;

                            // Same rule as the delete path: only a task that is neither faulted
                            // nor cancelled refreshes the cells; anything else shows a toast.
                            if (task.isCompleted() && !task.isFaulted() && !task.isCancelled()) {
                                // API成功時

                                updateCells();
                            } else {
                                // キャンセルや失敗時

                                // 登録失敗通知
                                ToastUtil.showShortToast("お気に入りの登録に失敗しました");
                            }
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
                }
            }
        });

        // 「概要」ボタン 押下
        $.id(R.id.fragment_tvguide_table_cell_btn_info).getView().setOnClickListener(new View.OnClickListener() {
            // Opens the detail URL without checking for it here. updateCellState hides this button
            // when the program has no detail page.
            @Override
            public void onClick(View v) {
                // 詳細ページを表示
                ((AppActivity) getActivity()).showBrowser(tvProgram.getDetailUrl());
            }
        });

        // cellのステータス更新
        updateCellState(view, tvProgram);
    }

    // 番組cellボタンのselected更新（アラーム設定ボタン・おきにいりボタン・情報ボタンの在/非）
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void updateCellState(View view, TVProgram tvProgram) {
        // Each of the three buttons is shown or hidden from the program's own capability. The
        // alarm and bookmark buttons also get a selected state from the current TVAlarmManager and
        // BookmarkManager state.
        final AQuery $ = new AQuery(view);

        // 「アラーム」ボタン
        ImageButton iqtBtnAlarm = (ImageButton) $.id(R.id.fragment_tvguide_table_cell_btn_alarm).getView();

        // アラーム設定可能かどうかチェック
        if (tvProgram.canSetAlarm()) {
            // 設定可能

            // 表示
            iqtBtnAlarm.setVisibility(View.VISIBLE);

            // 設定状況更新
            if (TVAlarmManager.isAlarmSet(tvProgram.getTvAlarm())) {
                // セット済

                // 有効
                iqtBtnAlarm.setSelected(true);
            } else {
                // 未セット

                // 無効
                iqtBtnAlarm.setSelected(false);
            }
        } else {
            // 設定不可

            // 非表示
            iqtBtnAlarm.setVisibility(View.GONE);
        }

        // 「おきにいり」ボタン
        ImageButton iqtBtnBookmark = (ImageButton) $.id(R.id.fragment_tvguide_table_cell_btn_bookmark).getView();

        // ブックマーク可能かどうかチェック
        if (tvProgram.canBookmark()) {
            // ブックマーク可能

            // 表示
            iqtBtnBookmark.setVisibility(View.VISIBLE);

            // ブックマーク状況更新
            if (BookmarkManager.isBookmarked(tvProgram.getValue("site_id"))) {
                // ブックマーク済

                // 有効
                iqtBtnBookmark.setSelected(true);
            } else {
                // 未ブックマーク

                // 無効
                iqtBtnBookmark.setSelected(false);
            }
        } else {
            // ブックマーク不可

            // 非表示
            iqtBtnBookmark.setVisibility(View.GONE);
        }

        // 「情報」ボタン
        ImageButton iqtBtnInfo = (ImageButton) $.id(R.id.fragment_tvguide_table_cell_btn_info).getView();

        // 詳細ページURLがあるかどうかチェック
        if (tvProgram.hasDetailPage()) {
            // 詳細ページあり

            // 表示
            iqtBtnInfo.setVisibility(View.VISIBLE);
        } else {
            // 詳細ページなし

            // 非表示
            iqtBtnInfo.setVisibility(View.GONE);
        }
    }

    // 番組表の全ての番組セルのボタン状態を更新
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    protected void updateCells() {
        // Requires mTableCells to be non-null. Only CELL views are refreshed, because spacers
        // carry no TVProgram.
        for (List<View> subList : mTableCells) {
            for (View view : subList) {
                CellInfo tag = (CellInfo) view.getTag();

                // cellかspacerかチェック
                if (CellInfo.Type.CELL == tag.type) {
                    // cellの場合

                    // cell更新
                    updateCellState(view, tag.tvProgram);
                }
            }
        }
    }

    // 週の範囲
    static class WeekRange {
        String from;
        String to;

        /**
         * Three shared slots indexed by Week ordinal, rebuilt by initialize before each read.
         * ranges[0] ends the day before the date getMondayOfThisWeek returns. ranges[1] runs from
         * that date to six days after it. ranges[2] starts seven days after it. All dates are
         * formatted yyyyMMdd.
         */
        static WeekRange[] ranges = new WeekRange[3];

        // APIに「FROM-TO」を渡すための範囲を作成
        static void initialize() {
            // 今週の月曜を取得
            Date startOfWeek = DateTimeManager.getMondayOfThisWeek();

            // 先週のfrom-toを作成
            ranges[0] = new WeekRange("", DateFormatUtil.format("yyyyMMdd", DateTimeManager.addDate(startOfWeek, -1)));

            // 今週のfrom-toを作成
            ranges[1] = new WeekRange(DateFormatUtil.format("yyyyMMdd", startOfWeek), DateFormatUtil.format("yyyyMMdd", DateTimeManager.addDate(startOfWeek, 7 - 1)));

            // 来週のfrom-toを作成
            ranges[2] = new WeekRange(DateFormatUtil.format("yyyyMMdd", DateTimeManager.addDate(startOfWeek, 7 + 0)), "");
        }

        WeekRange(String from, String to) {
            this.from = from;
            this.to = to;
        }
    }

    // 表セルのViewタグ用クラス
    static class CellInfo {
        /**
         * Only CELL tags carry a TVProgram; spacers and both header kinds pass null. updateCells
         * and toString branch on this.
         */
        static enum Type {
            CELL,
            SPACER,
            LEFT_HEADER,
            TOP_HEADER
        }

        Type type;
        /**
         * Offset in seconds from the top of the table.
         */
        long start;
        /**
         * Length in seconds; after clamping, start plus duration never exceeds 86400.
         */
        long duration;
        Date date;
        TVProgram tvProgram;

        /**
         * Pixels per second taken from the natural height in the first layout pass.
         */
        double scale;
        /**
         * Measured natural height in pixels, raised to at least 60.
         */
        long height;

        /**
         * Sum of the per-minute maximum scales for the minutes this view was head. Sixty times
         * this value is its final height in pixels.
         */
        double estimatedScale;
        long estimatedHeight;

        CellInfo(Type type, long start, long duration, TVProgram tvProgram) {
            this.type = type;
            this.start = start;
            this.duration = duration;
            // 日をまたいでいる場合は、上限一杯の時間にする
            if (86400 < (duration + start)) {
                // For example, a start of 85000 with a duration of 3600 is clamped to 1400.
                this.duration = 86400 - start;
            }
            this.tvProgram = tvProgram;
        }

        @Override
        public String toString() {
            // The CELL format reads tvProgram. The other types use the shorter format because
            // their tvProgram is null.
            if (Type.CELL == type) {
                return String.format(Locale.JAPANESE, "type=%s, date=%s, program_name=%s, start=%d, duration=%d, scale=%f, height=%d, estimatedScale=%f, estimatedHeight=%d", type, tvProgram.getOnAirDateKey(), tvProgram.getValue("program_name"), start, duration, scale, height, estimatedScale, estimatedHeight);
            } else {
                return String.format(Locale.JAPANESE, "type=%s, start=%d, duration=%d, scale=%f, height=%d, estimatedScale=%f, estimatedHeight=%d", type, start, duration, scale, height, estimatedScale, estimatedHeight);
            }
        }
    }
}
