/*
 * Fetches lists of TVMeta items from several API endpoints by category and optional keyword; for
 * the "all" category it chains several fetches into one combined list. search maps the category
 * string to a SearchType. variableSearch maps each SearchType, together with whether a keyword is
 * present, to one ApiManager call and passes its response to handleTaskResult, which turns the
 * response's map list into TVMeta objects or fails the task. Each returned Task is backed by a
 * TaskCompletionSource that is resolved only inside the API continuation.
 */
package jp.co.syrodex.secondscreen.manager.tv;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.model.TVMeta;
import jp.co.syrodex.secondscreen.util.StringUtil;

/**
 * メタ情報管理クラス
 */
public class MetaManager {

	/**
	 * 取得種別
	 */
	@SuppressWarnings("WeakerAccess")
	private enum SearchType {
		/**
		 * NEWS has no keyword-less branch in variableSearch, so using it with an empty keyword
		 * reaches the "不正な呼び出し" exception.
		 */
		TIMELINE,
		NEWS,
		ANN_NEWS,
		GEINOU_NEWS,
		TVA_POST
	}

	/**
	 * 汎用的なタスク結果の処理を行う
	 *
	 * @param tcs 結果を通知するTaskCompletionSource
	 * @param task タスク
	 * @param errorMessage エラーメッセージ
	 * @throws Exception
	 */
	private static void handleTaskResult(TaskCompletionSource<List<TVMeta>> tcs,
	                                     Task<Map<String, Object>> task, String errorMessage)
			throws Exception {

		if (!task.isCompleted()) {
			tcs.setError(new RuntimeException(errorMessage));
			return;
		}

		Map<String, Object> response = task.getResult();
		if (!ApiManager.isSuccess(response)) {
			tcs.setError(new RuntimeException(errorMessage));
			return;
		}

		// A null map list is treated as empty and gives a successful empty result rather than an
		// error.
		List<Map<String, Object>> mapList = ApiManager.getMapListData(response);
		List<TVMeta> tvMetaList = new ArrayList<>();
		if (mapList != null) {
			for (Map<String, Object> map : mapList) {
				// Each map is copied into a new HashMap, so a TVMeta does not hold the response's
				// own map object.
				TVMeta tvMeta = new TVMeta(new HashMap<>(map));
				tvMetaList.add(tvMeta);
			}
		}

		tcs.setResult(tvMetaList);
	}

	// 汎用
	private static Task<List<TVMeta>> variableSearch(String keyword, SearchType searchType, int page) {
		final TaskCompletionSource<List<TVMeta>> tcs = new TaskCompletionSource<>();
		// The encoded keyword is passed only to the timeline call; the news and post searches
		// below receive the raw keyword.
		final String encodeKeyword = StringUtil.encodeUTF8URLString(keyword); // URLエンコーディング

		if (SearchType.TIMELINE.equals(searchType)) {
			ApiManager.getTimeLine("", encodeKeyword, "1", page).continueWith(new Continuation<Map<String, Object>, Void>() {
				@Override
				public Void then(Task<Map<String, Object>> task) throws Exception {
					handleTaskResult(tcs, task, "タイムラインの取得に失敗");
					return null;
				}
			});
		} else if ((SearchType.NEWS.equals(searchType) || SearchType.ANN_NEWS.equals(searchType) || SearchType.GEINOU_NEWS.equals(searchType)) &&
				!Strings.isNullOrEmpty(keyword)) { // キーワードがある場合はニュースを検索する

			// Category codes sent to searchNewsList: ANN_NEWS gives "1", GEINOU_NEWS gives "2",
			// and NEWS gives "0".
			String categoryType = null;
			if (SearchType.ANN_NEWS.equals(searchType)) {
				categoryType = "1";
			} else if (SearchType.GEINOU_NEWS.equals(searchType)) {
				categoryType = "2";
			} else {
				categoryType = "0";
			}
			ApiManager.searchNewsList(categoryType, keyword, page).continueWith(new Continuation<Map<String, Object>, Void>() {
				@Override
				public Void then(Task<Map<String, Object>> task) throws Exception {
					handleTaskResult(tcs, task, "ニュースの検索に失敗");
					return null;
				}
			});

		} else if(SearchType.ANN_NEWS.equals(searchType)) {
			// Reached only with an empty keyword, because an ANN search with a keyword is taken by
			// the branch above.
			ApiManager.getAnnNewsList(page).continueWith(new Continuation<Map<String, Object>, Void>() {
				@Override
				public Void then(Task<Map<String, Object>> task) throws Exception {
					handleTaskResult(tcs, task, "ANNニュースの取得に失敗");
					return null;
				}
			});
		} else if(SearchType.GEINOU_NEWS.equals(searchType)) {
			ApiManager.getGeinouNewsList(page).continueWith(new Continuation<Map<String, Object>, Void>() {
				@Override
				public Void then(Task<Map<String, Object>> task) throws Exception {
					handleTaskResult(tcs, task, "芸能ニュースの取得に失敗");
					return null;
				}
			});
		} else if (SearchType.TVA_POST.equals(searchType)) { // テレ朝POST：タイムライン取得ではなくPOST記事リスト取得

			// For TVA_POST, a keyword selects the search endpoint, and an empty or null keyword
			// selects the plain list for the page.
			if (!Strings.isNullOrEmpty(keyword)) { // テレ朝POST記事検索

				ApiManager.searchTvaPostList(keyword, page).continueWith(new Continuation<Map<String, Object>, Void>() {
					@Override
					public Void then(Task<Map<String, Object>> task) throws Exception {
						handleTaskResult(tcs, task, "テレ朝POST記事の検索に失敗");
						return null;
					}
				});
			} else { // テレ朝POST記事一覧取得

				ApiManager.getTvaPostList(page).continueWith(new Continuation<Map<String, Object>, Void>() {
					@Override
					public Void then(Task<Map<String, Object>> task) throws Exception {
						handleTaskResult(tcs, task, "テレ朝POST記事の取得に失敗");
						return null;
					}
				});
			}
		} else {
			// Thrown directly from variableSearch rather than as a faulted task. It is reached for
			// a null searchType, or for NEWS without a keyword.
			throw new RuntimeException("不正な呼び出し");
		}

		return tcs.getTask();
	}

	/**
	 * カテゴリ名はCategoryか空文字列が指定される
	 * キーワードがある場合、ANNニュースは除外する
	 *
	 * @param keyword 検索キーワード
	 * @param category カテゴリ名
	 * @param page ページ数
	 * @return Task
	 */
	public static Task<List<TVMeta>> search(final String keyword, final String category, final int page) {

		final boolean isKeywordEnable = !Strings.isNullOrEmpty(keyword);

		// An empty string means all sources. A null category fails this test and every test below,
		// so it ends at the final return of null.
		if ("".equals(category)) { // すべて

			final TaskCompletionSource<List<TVMeta>> tcs = new TaskCompletionSource<>();	 // タスク
			final List<TVMeta> tvMetaList = new ArrayList<>();
			// The timeline fetch always comes first; the keyword then decides which sources
			// follow.
			Task<List<TVMeta>> task = variableSearch(keyword, SearchType.TIMELINE, page); // 各種検索
			if (isKeywordEnable) { // キーワードあり
				// With a keyword, the chain is timeline, then NEWS search (category "0"), then TV
				// post search; ANN and entertainment news are not fetched separately.
				task.continueWithTask(new Continuation<List<TVMeta>, Task<List<TVMeta>>>() {
					@Override
					public Task<List<TVMeta>> then(Task<List<TVMeta>> task) throws Exception {
						// In Bolts, a faulted task has a null result, so this null check skips a
						// failed stage just as the getError checks do in the keyword-less chain.
						if(task.isCompleted() && task.getResult() != null) {
							tvMetaList.addAll(task.getResult());
						}
						return variableSearch(keyword, SearchType.NEWS, page); // 非同期起動
					}
				}).continueWithTask(new Continuation<List<TVMeta>, Task<List<TVMeta>>>() {
					@Override
					public Task<List<TVMeta>> then(Task<List<TVMeta>> task) throws Exception {
						if(task.isCompleted() && task.getResult() != null) {
							tvMetaList.addAll(task.getResult());
						}
						return variableSearch(keyword, SearchType.TVA_POST, page); // 非同期起動
					}
				}).continueWith(new Continuation<List<TVMeta>, Void>() {
					@Override
					public Void then(Task<List<TVMeta>> task) throws Exception {
						if(task.isCompleted() && task.getResult() != null && task.getError() == null) {
							tvMetaList.addAll(task.getResult());
						}
						// The combined task always succeeds, even when every stage failed, in
						// which case it returns an empty list.
						tcs.setResult(tvMetaList);
						return null;
					}
				});
			} else { // キーワードなし
				// Without a keyword, results are appended in order: timeline, ANN list,
				// entertainment list, then TV post list. For page 2, that is page 2 of each source
				// joined together.
				task.continueWithTask(new Continuation<List<TVMeta>, Task<List<TVMeta>>>() {
					@Override
					public Task<List<TVMeta>> then(Task<List<TVMeta>> task) throws Exception {
						if(task.isCompleted() && task.getError() == null) {
							tvMetaList.addAll(task.getResult());
						}
						return variableSearch("", SearchType.ANN_NEWS, page); // 非同期起動
					}
				}).continueWithTask(new Continuation<List<TVMeta>, Task<List<TVMeta>>>() {
					@Override
					public Task<List<TVMeta>> then(Task<List<TVMeta>> task) throws Exception {
						if(task.isCompleted() && task.getError() == null) {
							tvMetaList.addAll(task.getResult());
						}
						return variableSearch("", SearchType.GEINOU_NEWS, page); // 非同期起動
					}
				}).continueWithTask(new Continuation<List<TVMeta>, Task<List<TVMeta>>>() {
					@Override
					public Task<List<TVMeta>> then(Task<List<TVMeta>> task) throws Exception {
						if(task.isCompleted() && task.getError() == null) {
							tvMetaList.addAll(task.getResult());
						}
						return variableSearch("", SearchType.TVA_POST, page); // 非同期起動
					}
				}).continueWith(new Continuation<List<TVMeta>, Void>() {
					@Override
					public Void then(Task<List<TVMeta>> task) throws Exception {
						if(task.isCompleted() && task.getError() == null) {
							tvMetaList.addAll(task.getResult());
						}
						tcs.setResult(tvMetaList);
						return null;
					}
				});
			}
			return tcs.getTask();
		} else if ("1".equals(category)) { // タイムライン

			// Single-category searches return the variableSearch task directly, so a failure
			// reaches the caller as a faulted task, unlike the "" case, which drops errors.
			return variableSearch(keyword, SearchType.TIMELINE, page);
		} else if ("2".equals(category)) { // ANNニュース

			return variableSearch(keyword, SearchType.ANN_NEWS, page);
		} else if ("3".equals(category)) { // 芸能ニュース

			return variableSearch(keyword, SearchType.GEINOU_NEWS, page);
		} else if ("4".equals(category)) { // テレ朝発POST

			return variableSearch(keyword, SearchType.TVA_POST, page);
		}

		// Any category other than "" and "1" to "4", including null, returns null instead of a
		// Task.
		return null;
	}

}
