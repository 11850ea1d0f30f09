/*
 * Keeps a static in-memory list of bookmarked site ids that mirrors the server. updateBookmarks
 * loads the list for the stored UUID, replaces the cache and broadcasts
 * "notificationBookmarkUpdated". isBookmarked starts that load on first use and answers false
 * until it finishes. addBookmark and delBookmark return a Bolts Task. Each task completes after
 * the server call, and on success the cache is updated and the same broadcast is sent.
 */
package jp.co.syrodex.secondscreen.manager.tv;

import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.syrodex.secondscreen.AppConst;
import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.util.LocalBroadcastUtil;

public class BookmarkManager {

    /**
     * Stays null until the first successful load. reset empties the list but leaves it non-null,
     * so afterwards isBookmarked returns false without triggering a reload.
     */
    static private List<String> sBookmarkCache;

    /**
     * Stops overlapping loads. It is cleared when the response arrives, whatever the outcome.
     */
    static private boolean sIsLoading;

    public static void reset() {

        if (sBookmarkCache != null) {

            sBookmarkCache.clear();
        }
    }

    public static void updateBookmarks() {

        if (sIsLoading) {

            // すでにロード中
            return;
        }

        sIsLoading = true;

        ApiManager.getTvPrg(PersistentManager.getUuid())
                .continueWith(new Continuation<Map<String, Object>, Void>() {

                    @Override
                    public Void then(Task<Map<String, Object>> task) throws Exception {

                        // Cleared before the result is checked so that a failed load still allows
                        // the next call to try again.
                        sIsLoading = false;

                        if (task.isCompleted()) {

                            Map<String, Object> map = task.getResult();

                            if (ApiManager.isSuccess(map)) {

                                // "data" is read as a list of site id strings. A fresh ArrayList
                                // replaces the cache instead of being merged into it.
                                List<String> bookmarks = (List<String>) map.get("data");

                                sBookmarkCache = new ArrayList<>(bookmarks);

                                // 通知を送って表示更新
                                LocalBroadcastUtil.send("notificationBookmarkUpdated");
                            }
                        }

                        return null;
                    }
                });
    }

    public static boolean isBookmarked(final String siteId) {

        // When the cache has not loaded yet, a load is started and the answer is false.
        if (sBookmarkCache == null) {

            // 未ロードの場合
            updateBookmarks();
            return false;
        }

        return sBookmarkCache.contains(siteId);
    }

    public static Task<Void> addBookmark(final String siteId) {

        // Completed with null on success and with an error otherwise.
        final Task.TaskCompletionSource tcs = Task.create();

        // Before the first load finishes, isBookmarked is false, so the server call still goes
        // ahead.
        if (isBookmarked(siteId)) {

            // すでにブックマークに登録済み
            tcs.setResult(null);
            return tcs.getTask();
        }

        ApiManager.addTvPrg(
                PersistentManager.getUuid(),
                siteId,
                AppConst.GCM_PROJECT_ID,
                PersistentManager.getRegId()
        ).continueWith(new Continuation<Map<String, Object>, Void>() {

            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {

                if (!task.isFaulted()) {

                    if (ApiManager.isSuccess(task.getResult())) {

                        // The cache can still be null if the initial load has not finished. In
                        // that case only the broadcast is sent.
                        if (sBookmarkCache != null) {

                            sBookmarkCache.add(siteId);
                        }

                        // 表示更新
                        LocalBroadcastUtil.send("notificationBookmarkUpdated");

                        tcs.setResult(null);

                    } else {

                        tcs.setError(new Exception("お気に入りの登録に失敗しました。"));
                    }

                } else {

                    tcs.setError(task.getError());
                }

                return null;
            }
        });

        return tcs.getTask();
    }

    public static Task<Void> delBookmark(final String siteId) {

        final Task.TaskCompletionSource tcs = Task.create();

        // Before the first load, isBookmarked is false, so the task resolves at once and no
        // request is sent.
        if (!isBookmarked(siteId)) {

            // 登録されていない
            tcs.setResult(null);
            return tcs.getTask();
        }

        ApiManager.delTvPrg(
                PersistentManager.getUuid(),
                siteId,
                AppConst.GCM_PROJECT_ID,
                PersistentManager.getRegId()
        ).continueWith(new Continuation<Map<String, Object>, Void>() {

            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {

                if (!task.isFaulted()) {

                    if (ApiManager.isSuccess(task.getResult())) {

                        // The cache is non-null here. This point is reached only after
                        // isBookmarked found the id in a loaded cache, and nothing sets the cache
                        // back to null.
                        sBookmarkCache.remove(siteId);

                        // 表示更新
                        LocalBroadcastUtil.send("notificationBookmarkUpdated");

                        tcs.setResult(null);

                    } else {

                        tcs.setError(new Exception("お気に入りの削除に失敗しました。"));
                    }

                } else {

                    tcs.setError(task.getError());
                }

                return null;
            }
        });

        return tcs.getTask();
    }
}
