/*
 * Keeps an in-memory list of the user's clipped and bookmarked IDs, fills it from four server
 * lists, and patches it locally when clips are added or removed. updateClippings runs
 * loadClippingId, loadNewsBookmark for types "1" and "2", then loadTvaPostBookmark, one after
 * another, and publishes the combined list only once all four have finished. TV post IDs are
 * stored with a "tvapost_" prefix so they can share one list with the other IDs. The static cache
 * and loading flag are shared by every caller. isClipped and isTvaPostClipped start a load while
 * the cache is still null, and each successful change sends "notificationClippingUpdated".
 */
package jp.co.syrodex.secondscreen.manager.tv;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.syrodex.secondscreen.manager.core.PersistentManager;
import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.util.LocalBroadcastUtil;

/**
 * クリッピング管理クラス
 */
public class ClippingManager {
    /**
     * クリッピングキャッシュ
     */
    private static List<String> sClippingCache;

    /**
     * ロード中フラグ
     */
    private static boolean sIsLoading;

    /**
     * キャッシュリセット
     */
    public static void reset() {
        // Clearing keeps the list non-null, so isClipped afterwards answers false without starting
        // a reload; only updateClippings assigns a new list.
        if (sClippingCache != null) {
            sClippingCache.clear();
        }
    }

    /**
     * クリッピングキャッシュを更新する
     */
    public static void updateClippings() {
        // While a chain is running, further calls return at once, so several isClipped checks
        // against a null cache start only one load; the flag is cleared only in the last
        // continuation.
        if (sIsLoading) {
            return;
        }

        sIsLoading = true;
        // Results go into a local list that is published at the end, so readers keep seeing the
        // previous cache (or null) until all four loads are done, never a partly filled list.
        final List<String> clippingCache = new ArrayList<>();

        // 周期表コーナーのクリッピングを取得
        loadClippingId()
                .continueWithTask(new Continuation<List<String>, Task<List<String>>>() {
                    @Override
                    public Task<List<String>> then(Task<List<String>> task) throws Exception {
                        // continueWithTask runs even when the previous task faulted, so this check
                        // drops only the failed source and the chain still moves on to the next
                        // load.
                        if (!task.isFaulted()) { // 例外が発生していない
                            clippingCache.addAll(task.getResult()); // 左記タスク結果をキャッシュ格納
                        }
                        // The news bookmarks are fetched twice, first with type "1" here and then
                        // with type "2" in the next step.
                        return loadNewsBookmark("1"); // 非同期起動
                    }
                }).continueWithTask(new Continuation<List<String>, Task<List<String>>>() {
                    @Override
                    public Task<List<String>> then(Task<List<String>> task) throws Exception {
                        if (!task.isFaulted()) { // 例外が発生していない
                            clippingCache.addAll(task.getResult()); // 左記タスク結果をキャッシュ格納
                        }
                        return loadNewsBookmark("2"); // 非同期起動
                    }
                }).continueWithTask(new Continuation<List<String>, Task<List<String>>>() {
                    @Override
                    public Task<List<String>> then(Task<List<String>> task) throws Exception {
                        if (!task.isFaulted()) { // 例外が発生していない
                            clippingCache.addAll(task.getResult()); // 左記タスク結果をキャッシュ格納
                        }
                        // The TV post IDs from the previous step come back without a prefix; the
                        // final step adds it.
                        return loadTvaPostBookmark(); // 非同期起動
                    }
                }).continueWith(new Continuation<List<String>, Void>() {
                    @Override
                    public Void then(Task<List<String>> task) throws Exception {
                        if (!task.isFaulted()) { // 例外が発生していない
                            List<String> list = task.getResult(); // 左記タスク結果
                            for (String s : list) { // 取得したIDをキャッシュに保存
                                // Example: post ID "123" is stored as "tvapost_123", so it cannot
                                // match a plain ID "123" from the other sources; isTvaPostClipped
                                // and the TvaPost add/remove methods use the same prefix.
                                clippingCache.add("tvapost_" + s);
                            }
                        }
                        // The old list object is replaced, not merged, so local adds or removes
                        // made to it during the load remain only if the server lists already
                        // reflect them.
                        ClippingManager.sClippingCache = clippingCache; // 取得した結果をキャッシュに格納
                        LocalBroadcastUtil.send("notificationClippingUpdated");
                        // The flag is cleared only after the new list is published and the
                        // broadcast is sent, so a new update can start only from that point.
                        ClippingManager.sIsLoading = false; // ロード完了

                        return null;
                    }
                });
    }

    // 周期表コーナーからのクリッピング一覧を取得
    private static Task<List<String>> loadClippingId() {
        // 非同期処理の実装
        // 1.非同期通信の終了を通知するためのTaskCompletionSourceを生成
        // 2.非同期通信本隊の呼び出し
        // 3.非同期通信の成否に合わせて、1のTaskCompletionSourceに成否結果を通知
        // 4.1のTaskCompletionSourceからTaskを生成して戻り値とする

        // 1
        final TaskCompletionSource<List<String>> tcs = new TaskCompletionSource<>();
        // 2
        ApiManager.getMemberMetaId(PersistentManager.getUuid()).continueWith(new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                // 3
                if (task.isCompleted()) { // 通信が完了した
                    // The result is delivered only if the response passes ApiManager.isSuccess;
                    // otherwise the fall-through below fails the returned task.
                    Map<String, Object> response = task.getResult();
                    if (ApiManager.isSuccess(response)) { // レスポンスに成功
                        // The IDs come from the "ID_LISTS" entry of the response's "data" map;
                        // both casts are unchecked.
                        Map<String, Object> data = (Map<String, Object>) response.get("data");
                        tcs.setResult((List<String>) data.get("ID_LISTS")); // 成功を通知
                        return null;
                    }
                }
                // 通信に失敗した、もしくはレスポンスに失敗
                tcs.setError(new RuntimeException("クリッピングID一覧の取得に失敗"));
                return null;
            }
        });
        // 4
        return tcs.getTask();
    }

    // ニュースお気に入りから取得した記事IDを格納したListのTaskを非同期で取得
    private static Task<List<String>> loadNewsBookmark(final String type) {
        // Unlike loadClippingId, this continuation is given Task.UI_THREAD_EXECUTOR, so the
        // response is handled on the UI thread.
        final TaskCompletionSource<List<String>> tcs = new TaskCompletionSource<>();
        ApiManager.getNewsBookmark(PersistentManager.getUuid(), type).continueWith(new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                if (task.isCompleted()) {
                    Map<String, Object> response = task.getResult();
                    if (ApiManager.isSuccess(response)) {
                        // Each bookmark map's "article_no" value is collected in response order. A
                        // success response with no bookmarks still gives a successful empty list.
                        List<Map<String, Object>> bookmarks = ApiManager.getMapListData(response); // レスポンスデータのお気に入り一覧

                        List<String> news = new ArrayList<>();
                        for (Map<String, Object> bookmark : bookmarks) {
                            news.add((String) bookmark.get("article_no")); // 記事IDをリストに格納
                        }
                        tcs.setResult(news);
                        return null;
                    }
                }
                tcs.setError(new RuntimeException("ニュースお気に入り一覧の取得に失敗"));
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
        return tcs.getTask();
    }

    // テレ朝POSTお気に入りから取得した記事IDを格納したListのTaskを非同期で取得
    private static Task<List<String>> loadTvaPostBookmark() {
        final TaskCompletionSource<List<String>> tcs = new TaskCompletionSource<>();
        ApiManager.getTvaPostBookmark(PersistentManager.getUuid()).continueWith(new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                if (task.isCompleted()) { // 通信が完了した
                    Map<String, Object> response = task.getResult();
                    if (ApiManager.isSuccess(response)) { // レスポンスに成功

                        // Post bookmarks are read with getTvaPostMapListData instead of
                        // getMapListData. The IDs are returned bare; updateClippings adds the
                        // "tvapost_" prefix.
                        List<Map<String, Object>> bookmarks = ApiManager.getTvaPostMapListData(response); // レスポンスデータのお気に入り一覧

                        List<String> news = new ArrayList<>();
                        for (Map<String, Object> news_id : bookmarks) {
                            news.add((String) news_id.get("article_no")); // 記事IDをリストに格納
                        }
                        tcs.setResult(news); // 取得した記事IDリスト
                        return null;
                    }
                }
                tcs.setError(new RuntimeException("テレ朝POSTお気に入り一覧の取得に失敗"));
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
        return tcs.getTask();
    }

    /**
     * 指定のIDがクリップ済みか
     * キャッシュが無い場合: ロードを開始し、falseを返す
     * キャッシュに含まれていない: false
     *
     * @param id カプセルID
     * @return 真偽値
     */
    public static boolean isClipped(String id) {
        // A null cache means no load has published yet. The method starts a load and answers false
        // without waiting, so the real answer is available only after the
        // "notificationClippingUpdated" broadcast.
        if (sClippingCache == null) {
            updateClippings();
            return false;
        }

        return sClippingCache.contains(id);
    }

    /**
     * 指定のIDがテレ朝発POSTでクリップ済みか
     * キャッシュが無い場合: ロードを開始し、falseを返す
     * キャッシュに含まれていない: false
     *
     * @param id テレ朝POSTカプセルID
     * @return 真偽値
     */
    public static boolean isTvaPostClipped(String id) {
        if (sClippingCache == null) {
            updateClippings();
            return false;
        }

        // The lookup uses the same prefix that updateClippings and addTvaPostClipping add.
        return sClippingCache.contains("tvapost_" + id);
    }

    /**
     * クリッピングIDを追加（周期表コーナーの場合）
     *
     * @param id 追加するクリップID
     * @return 処理の状態を表すタスク
     */
    public static Task<Void> addClipping(final String id) {
        final TaskCompletionSource<Void> tcs = Task.create();

        // When the cache is null, isClipped starts a load and returns false, so the add still goes
        // to the server. Only an ID already in a loaded cache completes at once without a request.
        if (isClipped(id)) { // すでにクリッピング済み
            tcs.setResult(null);
            return tcs.getTask();
        }

        ApiManager.addMemberMeta(PersistentManager.getUuid(), id).continueWith(new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                if (!task.isFaulted()) { // 正常処理
                    Map<String, Object> response = task.getResult();

                    if (ApiManager.isSuccess(response)) {
                        if (sClippingCache != null) {
                            // With no cache yet, the local add is skipped and the new ID appears
                            // only once a load publishes the server's list.
                            sClippingCache.add(id);
                        }
                        LocalBroadcastUtil.send("notificationClippingUpdated");
                        tcs.setResult(null);
                    } else {
                        tcs.setError(new Exception("クリッピングの登録に失敗しました。"));
                    }
                } else { // 異常処理
                    // A transport failure passes on the original error, while an unsuccessful
                    // response gets its own Exception.
                    tcs.setError(task.getError());
                }
                return null;
            }
        });

        return tcs.getTask();
    }

    /**
     * クリッピングIDを追加（ニュースお気に入りの場合）
     *
     * @param id   追加するクリップID
     * @param type 記事の種類
     * @return 処理の状態を表すタスク
     */
    public static Task<Void> addClipping(final String id, final String type) {
        final TaskCompletionSource<Void> tcs = Task.create();

        // Unlike the one-argument overload, this one has no already-clipped check, so every call
        // goes to the server.
        ApiManager.addNewsBookmark(PersistentManager.getUuid(), id, type).continueWith(new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                if (!task.isFaulted()) { // 正常処理
                    Map<String, Object> response = task.getResult();

                    if (ApiManager.isSuccess(response)) {
                        if (sClippingCache != null) {
                            // The ID is added without a prefix, into the same list as the
                            // periodic-table IDs, so isClipped(id) reports it too.
                            sClippingCache.add(id);
                        }
                        LocalBroadcastUtil.send("notificationClippingUpdated");
                        tcs.setResult(null);
                    } else {
                        tcs.setError(new Exception("お気に入りの登録に失敗しました。"));
                    }
                } else { // 異常処理
                    tcs.setError(task.getError());
                }
                return null;
            }
        });

        return tcs.getTask();
    }

    /**
     * クリッピングIDを追加（テレ朝発POSTの場合）
     *
     * @param id 追加するクリップID
     * @return 処理の状態を表すタスク
     */
    public static Task<Void> addTvaPostClipping(final String id) {
        final TaskCompletionSource<Void> tcs = Task.create();

        ApiManager.addTvaPostBookmark(PersistentManager.getUuid(), id).continueWith(new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                if (!task.isFaulted()) { // 正常処理
                    Map<String, Object> response = task.getResult();

                    if (ApiManager.isSuccess(response)) {
                        if (sClippingCache != null) {
                            // The prefixed form is stored so isTvaPostClipped finds it.
                            sClippingCache.add("tvapost_" + id);
                        }
                        LocalBroadcastUtil.send("notificationClippingUpdated");
                        tcs.setResult(null);
                    } else {
                        tcs.setError(new Exception("お気に入りの登録に失敗しました。"));
                    }
                } else { // 異常処理
                    tcs.setError(task.getError());
                }
                return null;
            }
        });

        return tcs.getTask();
    }

    /**
     * クリッピングIDを削除（周期表コーナーの場合）
     *
     * @param id 削除するクリップID
     * @return 処理の状態を表すタスク
     */
    public static Task<Void> delClipping(final String id) {
        final TaskCompletionSource<Void> tcs = Task.create();

        // This also covers the null-cache case: isClipped starts a load and returns false, so the
        // task completes without a server call.
        if (!isClipped(id)) { // そもそもクリップされていない
            tcs.setResult(null);
            return tcs.getTask();
        }

        ApiManager.delMemberMeta(PersistentManager.getUuid(), id).continueWith(new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                if (!task.isFaulted()) { // 正常処理
                    Map<String, Object> response = task.getResult();

                    if (ApiManager.isSuccess(response)) {
                        // No null check is needed here because passing isClipped required a
                        // non-null cache, and the cache is only ever assigned a non-null list.
                        sClippingCache.remove(id);
                        LocalBroadcastUtil.send("notificationClippingUpdated");
                        tcs.setResult(null);
                    } else {
                        tcs.setError(new Exception("クリッピングの削除に失敗しました。"));
                    }
                } else { // 異常処理
                    tcs.setError(task.getError());
                }
                return null;
            }
        });

        return tcs.getTask();
    }

    /**
     * クリッピングIDを削除（ニュースお気に入りの場合）
     *
     * @param id   削除するクリップID
     * @param type 記事の種類
     * @return 処理の状態を表すタスク
     */
    public static Task<Void> delClipping(final String id, final String type) {
        final TaskCompletionSource<Void> tcs = Task.create();

        ApiManager.removeNewsBookmark(PersistentManager.getUuid(), id, type).continueWith(new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                if (!task.isFaulted()) { // 正常処理
                    Map<String, Object> response = task.getResult();

                    if (ApiManager.isSuccess(response)) {
                        if (sClippingCache != null) {
                            // List.remove drops only the first matching entry. For example, if
                            // "55" was loaded from both news types, one removal leaves a copy and
                            // isClipped("55") stays true.
                            sClippingCache.remove(id);
                        }
                        LocalBroadcastUtil.send("notificationClippingUpdated");
                        tcs.setResult(null);
                    } else {
                        tcs.setError(new Exception("クリッピングの削除に失敗しました。"));
                    }
                } else { // 異常処理
                    tcs.setError(task.getError());
                }
                return null;
            }
        });

        return tcs.getTask();
    }

    /**
     * クリッピングIDを削除（テレ朝POSTの場合）
     *
     * @param id 削除するクリップID
     * @return 処理の状態を表すタスク
     */
    public static Task<Void> delTvaPostClipping(final String id) {
        final TaskCompletionSource<Void> tcs = Task.create();

        ApiManager.removeTvaPostBookmark(PersistentManager.getUuid(), id).continueWith(new Continuation<Map<String, Object>, Void>() {
            @Override
            public Void then(Task<Map<String, Object>> task) throws Exception {
                if (!task.isFaulted()) { // 正常処理
                    Map<String, Object> response = task.getResult();

                    if (ApiManager.isSuccess(response)) {
                        if (sClippingCache != null) {
                            // The prefix must match the one used at load time, or nothing is
                            // removed.
                            sClippingCache.remove("tvapost_" + id);
                        }
                        LocalBroadcastUtil.send("notificationClippingUpdated");
                        tcs.setResult(null);
                    } else {
                        tcs.setError(new Exception("クリッピングの削除に失敗しました。"));
                    }
                } else { // 異常処理
                    tcs.setError(task.getError());
                }
                return null;
            }
        });

        return tcs.getTask();
    }
}
