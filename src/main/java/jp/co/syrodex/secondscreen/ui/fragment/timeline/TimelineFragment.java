/*
 * Shows a paged, pull-to-refresh list of TV program entries fetched from the timeline API,
 * filtered by a typed keyword and by category buttons built from the category API. Every search
 * path (search button, keyboard search action, category button, pull refresh, load more) sets
 * mSearchPage and mListPosition and then calls search(). The UI-thread continuation in search()
 * replaces the list on page 1 or appends later pages, and rebuilds the adapter. The lists and
 * search state go into the instance-state Bundle, so afterViews() reuses them instead of fetching
 * again. A local broadcast receiver, live between onResume and onPause, redraws rows when
 * clippings change.
 */
package jp.co.syrodex.secondscreen.ui.fragment.timeline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import bolts.Continuation;
import bolts.Task;

import com.costum.android.widget.PullAndLoadListView;
import com.costum.android.widget.PullToRefreshListView;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.syrodex.secondscreen.R;
import jp.co.syrodex.secondscreen.manager.core.ContextManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.model.TVMeta;
import jp.co.syrodex.secondscreen.ui.activity.AppActivity;
import jp.co.syrodex.secondscreen.ui.fragment.base.BaseListFragment;
import jp.co.syrodex.secondscreen.util.LayoutUtil;
import jp.co.syrodex.secondscreen.util.LocalBroadcastUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.EditorAction;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_timeline)
public class TimelineFragment extends BaseListFragment {
	@ViewById(R.id.fragment_timeline_txt_search)
	EditText mTextSearch;
	@ViewById(R.id.fragment_timeline_btn_search)
	ImageButton mButtonSearch;
	@ViewById(R.id.fragment_timeline_btn_clipping_list)
	ImageButton mButtonClippingList;
	@ViewById(R.id.fragment_timeline_category_container)
	LinearLayout mCategoryContainer;

	/** 番組カテゴリー **/
	List<MetaCategory> mMetaCategories;

	/** PullAndLoadListViewアダプター **/
	MetaListAdapter mAdapter;

	/** 取得した番組一覧を保持 **/
	List<TVMeta> mTvMetas;

	/** キーワード検索 **/
	String mSearchKeyword;

	/** カテゴリー検索 **/
	String mSearchType;

	/** ソート順 **/
	String mSearchOrder;

	/** ページング値 **/
	int mSearchPage;

	/** 通知ブロードキャストのレシーバ **/
	BroadcastReceiver mClippingUpdateReceiver;

	/** PullAndLoadListView **/
	PullAndLoadListView mListView;

	/** ListView表示開始位置 **/
	int mListPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Empty strings mean no filter. They must not be null, because search() passes the keyword
		// to encodeUTF8URLString, which calls replace on it.
		mSearchType = "";
		mSearchKeyword = "";
		mSearchOrder = "";
		// Pages are 1-based. Load more increments this before the request, and every failure path
		// in search() steps it back.
		mSearchPage = 1;
		// Row index given to setSelection after each load; a new search resets it to 1.
		mListPosition = 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restores the lists and search state saved in onSaveInstanceState, so afterViews() reuses
		// them instead of fetching again.
		if (savedInstanceState != null) {
			// The default argument keeps the onCreate value when a key is absent from the Bundle.
			mSearchKeyword = savedInstanceState.getString("search_keyword", mSearchKeyword);
			mSearchType = savedInstanceState.getString("search_type", mSearchType);
			mSearchPage = savedInstanceState.getInt("search_page", mSearchPage);
			mListPosition = savedInstanceState.getInt("list_position", mListPosition);
			if (savedInstanceState.containsKey("tv_metas")) {
				mTvMetas = savedInstanceState.getParcelableArrayList("tv_metas");
			}
			if (savedInstanceState.containsKey("meta_categories")) {
				mMetaCategories = savedInstanceState.getParcelableArrayList("meta_categories");
			}
		}

		// レイアウトは生成クラス側でインフレートする
		return null;
	}

	@AfterViews
	protected void afterViews() {
		setupTitlebar("タイムライン", false);

		// The cast holds only while the layout's list is a PullAndLoadListView.
		mListView = (PullAndLoadListView) getListView();

		// 「一覧」アイテム選択リスナーの登録
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ListView表示開始位置の更新
				mListPosition = getListView().getFirstVisiblePosition();

				// 選択された番組情報の取得（HeaderViewの分を減じる）
				TVMeta clip = mTvMetas.get(position - 1);

				// 詳細画面の呼び出し
				((AppActivity) getActivity()).showMetaDetail(clip);
			}
		});

		// プルリフレッシュのリスナー登録
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Scrolls to the top only when there are rows to scroll.
				if (mAdapter != null && mAdapter.getCount() > 0) {
					mListView.setSelection(0);
				}
				// 検索実行
				mSearchPage = 1;
				mListPosition = 1;
				search();
			}
		});

		// ロードムーアのリスナー登録
		mListView.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// 検索実行
				mSearchPage++;
				// The adapter is replaced after the load, so this index restores the scroll.
				// Example: first visible row 10 gives setSelection(11) once page 2 arrives.
				mListPosition = mListView.getFirstVisiblePosition() + 1;
				search();
			}
		});

		// カテゴリ一覧ボタンの作成
		if (mMetaCategories == null) {
			// getCategories is called only here, so when the network is unreachable the category
			// bar stays empty until afterViews runs again.
			if (NetworkManager.isReachable())
				getCategories();
		} else {
			buildCategoryButtons();
		}

		// 一覧の取得
		if (mTvMetas == null) {
			if (NetworkManager.checkReachable(getActivity())) {
				// The HUD is closed either in the unreachable branch of search() or in its
				// continuation.
				ContextManager.showHUD(getActivity(), "読み込み中");
				search();
			}
		} else {
			// A restored list gets a fresh adapter and its saved scroll position, with no request.
			mAdapter = new MetaListAdapter(getActivity(), 0, mTvMetas, MetaListAdapter.MODE_CLIPPING);
			mAdapter.notifyDataSetChanged();
			mListView.setAdapter(mAdapter);
			mListView.setSelection(mListPosition);
		}

		if (!Strings.isNullOrEmpty(mSearchKeyword)) {
			mTextSearch.setText(mSearchKeyword);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// クリップ更新リシーバー設定
		mClippingUpdateReceiver = LocalBroadcastUtil.register(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}, "notificationClippingUpdated");
	}

	@Override
	public void onPause() {
		super.onPause();

		// ソフトキーボードを閉じる
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// ブロードキャストのレシーバー解除
		LocalBroadcastUtil.unregister(mClippingUpdateReceiver);

		// プログレスを閉じる
		ContextManager.dismissHUD(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// プルトゥアクションアダプターのデータを保持
		if (mTvMetas != null) {
			// putParcelableArrayList takes an ArrayList, so the list is copied into one.
			outState.putParcelableArrayList("tv_metas", new ArrayList<>(mTvMetas));
		}

		if (mMetaCategories != null) {
			outState.putParcelableArrayList("meta_categories", new ArrayList<>(mMetaCategories));
		}

		outState.putString("search_keyword", mSearchKeyword);
		outState.putString("search_type", mSearchType);
		outState.putInt("search_page", mSearchPage);
		outState.putInt("list_position", mListPosition);
	}

	/**
	 * 「検索」ボタンのアクション
	 */
	@Click(R.id.fragment_timeline_btn_search)
	protected void buttonSearchPressed() {
		// Same steps as the keyboard search action: take the text, restart at page 1, show the HUD
		// and search.
		mSearchKeyword = mTextSearch.getText().toString();
		mSearchPage = 1;
		mListPosition = 1;
		ContextManager.showHUD(getActivity(), "読み込み中");

		// 「検索」ボタンが押下した場合の処理
		search();

		// ソフトキーボードを隠す
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(mButtonSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * テキストボックスで Enter キーを押下した場合
	 */
	@EditorAction(R.id.fragment_timeline_txt_search)
	protected void textSearchEditorAction(int actionId, KeyEvent event) {
		// Other editor actions start no search.
		if (EditorInfo.IME_ACTION_SEARCH == actionId) {
			mSearchKeyword = mTextSearch.getText().toString();
			mSearchPage = 1;
			mListPosition = 1;
			ContextManager.showHUD(getActivity(), "読み込み中");

			// 「検索」ボタンが押下した場合の処理
			search();

			// ソフトキーボードを隠す
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(mButtonSearch.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 「クリップ一覧」ボタンが押下された場合
	 */
	@Click(R.id.fragment_timeline_btn_clipping_list)
	protected void buttonClippingListPressed() {
		((AppActivity) getActivity()).showClippingList();
	}

	/**
	 * カテゴリ検索
	 * @param b ボタンMeta
	 */
	@IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
	protected void buttonCategoryPressed(Button b){
		// The tag is the category key string set in createButton, and "0" is the 「全て」 entry that
		// getCategories adds first.
		mSearchType = (String) b.getTag();
		if ("0".equals(mSearchType)) {
			// カテゴリ別：「全て」の場合、type=を指定しない
			mSearchType = "";
		}
		// Button states are updated before the request, so the new selection shows at once.
		updateCategoryState();

		mSearchPage = 1;
		mListPosition = 1;
		ContextManager.showHUD(getActivity(), "読み込み中");
		search();
	}

	/**
	 * 番組検索の呼び出し
	 */
	@IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
	protected void search() {
		// When unreachable, this closes the HUD and both list indicators and undoes a load-more
		// step. Example: a load more for page 3 leaves mSearchPage at 2, so the next load more
		// asks for page 3 again.
		if (!NetworkManager.checkReachable(getActivity())) {
			ContextManager.dismissHUD(getActivity());
			mListView.onRefreshComplete();
			mListView.onLoadMoreComplete();
			if (mSearchPage > 1) {
				mSearchPage--;
			}
			return;
		}

		String encoded_keyword =  encodeUTF8URLString(mSearchKeyword);
		// The callback is posted on Task.UI_THREAD_EXECUTOR, so it may touch views and fields
		// without locking.
		ApiManager.getTimeLine(mSearchType, encoded_keyword, mSearchOrder, mSearchPage).continueWith(
				new Continuation<Map<String, Object>, Void>() {
					@Override
					public Void then(Task<Map<String, Object>> task) throws Exception {
						// The HUD and both indicators are closed before the outcome is checked, so
						// they close on success and on failure alike.
						ContextManager.dismissHUD(getActivity());
						mListView.onRefreshComplete();
						mListView.onLoadMoreComplete();

						if (!task.isFaulted() && !task.isCancelled()) {
							Map<String, Object> response = task.getResult();
							if (ApiManager.isSuccess(response)) {
								List<Map<String, Object>> listData = ApiManager.getMapListData(response);

								// 初回の表示の場合は、リストを生成
								if (1 == mSearchPage || mTvMetas == null) {
									// Page 1 replaces the list. Later pages append, and start it
									// when no page-1 load has made it yet.
									mTvMetas = new ArrayList<>();
								}

								for (Map<String, Object> contentsData : listData) {
									// Each row map is copied into a new HashMap before it becomes
									// a TVMeta.
									TVMeta data = new TVMeta(new HashMap<>(contentsData));
									mTvMetas.add(data);
								}

								// リストの初期化
								mAdapter = new MetaListAdapter(getActivity(), 0, mTvMetas, MetaListAdapter.MODE_CLIPPING);
								mAdapter.notifyDataSetChanged();
								mListView.setAdapter(mAdapter);
								// On page 1 this selects row 1; after a load more it selects the
								// saved first-visible row plus one.
								mListView.setSelection(mListPosition);
							} else if (mSearchPage > 1) {
								mSearchPage--;
							}
						} else if (mSearchPage > 1) {
							mSearchPage--;
						}

						return null;
					}
				},
				Task.UI_THREAD_EXECUTOR
		);
	}

	/**
	 * TVMetaカテゴリの呼び出し
	 */
	@IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
	protected void getCategories() {
		ApiManager.getCategory().continueWith(
				new Continuation<Map<String, Object>, Void>() {
					@Override
					public Void then(Task<Map<String, Object>> task) throws Exception {
						if (task.isCompleted()) {
							Map<String, Object> response = task.getResult();
							if (ApiManager.isSuccess(response)) {
								// The data map is read as category key to display name.
								Map<String, String> data = (Map) ApiManager.getData(response);

								// カテゴリ一覧からボタンを作成
								mMetaCategories = new ArrayList<>();
								// The 「全て」 entry is added first, because updateCategoryState
								// treats index 0 as selected when mSearchType is empty. The other
								// buttons follow the key order of the response map.
								mMetaCategories.add(new MetaCategory("0", "全て"));
								for (final String key : data.keySet()) {
									mMetaCategories.add(new MetaCategory(key, data.get(key)));
								}

								buildCategoryButtons();
							}
						}

						return null;
					}
				},
				Task.UI_THREAD_EXECUTOR
		);
	}

	/**
	 * カテゴリボタンの構築
	 */
	@IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
	@UiThread
	protected void buildCategoryButtons() {
		// The view fields are null once the view is destroyed, so the method returns without
		// building.
		if (mCategoryContainer == null)
			return;

		if (mMetaCategories == null)
			return;

		// Clearing first means a rebuild, for example from restored categories, does not add a
		// second set of buttons.
		mCategoryContainer.removeAllViews();
		for (MetaCategory metaCategory : mMetaCategories) {
			mCategoryContainer.addView(metaCategory.createButton(this));
		}

		updateCategoryState();
	}

	/**
	 * 選択中カテゴリのボタンの状態を更新
	 */
	@IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
	protected void updateCategoryState(){
		// 種別ごとのボタン状態を更新する
		for (int i = 0; i < mCategoryContainer.getChildCount(); i++) {
			Button child = (Button) mCategoryContainer.getChildAt(i);
			// The selected button is disabled and drawn white. Example: with mSearchType "3", only
			// the button tagged "3" is disabled. An empty type selects the first button, 「全て」.
			if (mSearchType != null && mSearchType.equals(child.getTag())) {
				child.setEnabled(false);
				child.setTextColor(getResources().getColor(android.R.color.white));
			} else if ("".equals(mSearchType) && i == 0) {
				child.setEnabled(false);
				child.setTextColor(getResources().getColor(android.R.color.white));
			} else {
				child.setEnabled(true);
				child.setTextColor(getResources().getColor(R.color.app_key_color));
			}
		}
	}

	/**
	 * 文字列をエンコードする
	 * @param value エンコードする文字列
	 * @return エンコードした文字列
	 */
	private String encodeUTF8URLString(String value) {
		// A typed "+" is sent as the full-width plus. Example: "a+b" becomes "a＋b" and then
		// "a%EF%BC%8Bb". A space becomes "+".
		String result = value.replace("+", "＋");

		try {
			result = URLEncoder.encode(result, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required of every Java platform, so the checked exception is
			// wrapped in an unchecked one.
			throw new RuntimeException(e.toString());
		}

		return result;
	}

	/**
	 * TVMetaカテゴリクラス
	 */
	public static class MetaCategory implements Parcelable {

		/** カテゴリKey **/
		String key;

		/** カテゴリ名 **/
		String name;

		private MetaCategory(Parcel parcel) {
			// Fields are read in the same order writeToParcel writes them: key, then name.
			key = parcel.readString();
			name = parcel.readString();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(key);
			out.writeString(name);
		}

		public static final Parcelable.Creator<MetaCategory> CREATOR = new Parcelable.Creator<MetaCategory>() {
			@Override
			public MetaCategory createFromParcel(Parcel in) {
				return new MetaCategory(in);
			}

			@Override
			public MetaCategory[] newArray(int size) {
				return new MetaCategory[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		MetaCategory(String key, String name) {
			this.key = key;
			this.name = name;
		}

		Button createButton(final TimelineFragment fragment) {
			Button button = new Button(fragment.getActivity());
			// The key must parse as an int, or Integer.valueOf throws NumberFormatException. For
			// example, "0" gives id 0.
			button.setId(Integer.valueOf(key));
			button.setText(name);
			// updateCategoryState matches this tag against mSearchType.
			button.setTag(key);
			button.setBackgroundResource(R.drawable.timeline_btn_category_selector);
			button.setTextColor(fragment.getResources().getColorStateList(R.color.app_btn_text_selector));
			button.setTextSize(10.0f);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The call goes through the fragment instance, so an override there can drop
					// presses that arrive after the view is destroyed.
					fragment.buttonCategoryPressed((Button) view);
				}
			});

			LinearLayout.LayoutParams layoutParams = LayoutUtil.getLinearLayoutParams(false, true);
			// Margins are in raw pixels, not dp.
			layoutParams.leftMargin = 5;
			layoutParams.rightMargin = 5;
			button.setLayoutParams(layoutParams);

			return button;
		}
	}
}
