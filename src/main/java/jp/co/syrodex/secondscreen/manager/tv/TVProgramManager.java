/*
 * Keeps one in-memory list of top-page TV programs, keyed by a TV-date string, and hands it out
 * through a Bolts task. getTopTvPrograms works out today's key and returns the cached list at once
 * when the key matches. Otherwise it calls ApiManager.getTopPage, turns each map in the response
 * into a TVProgram, caches the list under that key and completes the task. Every caller shares the
 * two static fields, which hold only one date at a time, so storing a new date replaces the old
 * list. resetInterlocking acts on whatever list is cached, whatever its date.
 */
package jp.co.syrodex.secondscreen.manager.tv;

import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.model.TVProgram;

/**
 * テレビ番組情報管理
 *
 */
public class TVProgramManager {

    // メモリキャッシュ
    private static List<TVProgram> sTopTvPrograms = null;
    /**
     * Date key that the cached list belongs to; it stays null until the first store.
     */
    private static String sTopTvProgramsKey = null;

    /**
     * メモリキャッシュを取得する
     *
     * @param tvDate
     */
    public static List<TVProgram> getTopTvProgramsCache(String tvDate) {
        // A null date never matches, even while the key is still null, so a null argument always
        // gets null back.
        if (tvDate != null && tvDate.equals(sTopTvProgramsKey)) {
            return sTopTvPrograms;
        } else {
            return null;
        }
    }

    /**
     * メモリキャッシュを保存する
     *
     * @param tvDate
     * @param tvPrograms
     */
    public static void setTopTvProgramsCache(String tvDate, List<TVProgram> tvPrograms) {
        // Both fields are overwritten together in a single slot, so a list for any other date is
        // discarded.
        sTopTvProgramsKey = tvDate;
        sTopTvPrograms = tvPrograms;
    }

    /**
     * 番組毎の同期/非同期状態をリセット
     */
    public static void resetInterlocking() {
        if (sTopTvPrograms != null) {
            for (TVProgram program : sTopTvPrograms) {
                program.resetInterlocking();
            }
        }
    }

    /**
     * TOPの番組配列を取得する
     */
    public static Task<List<TVProgram>> getTopTvPrograms() {
        final Task<List<TVProgram>>.TaskCompletionSource taskSource = Task.create();

        //拡張テレビ日付で、キャッシュを取得してみる
        final String key = DateTimeManager.getDateKey(DateTimeManager.getTvDate(new Date()));
        List<TVProgram> tvPrograms = getTopTvProgramsCache(key);
        if (tvPrograms != null) {
            taskSource.setResult(tvPrograms);
        } else {
            //番組情報を取得する
            ApiManager.getTopPage().continueWith(new Continuation<Map<String, Object>, Void>() {
                @Override
                public Void then(Task<Map<String, Object>> task) throws Exception {
                    // A faulted fetch and an unsuccessful API response both end the task in error,
                    // with different messages, and neither one touches the cache.
                    if (!task.isFaulted()) {
                        Map<String, Object> result = task.getResult();
                        if (ApiManager.isSuccess(result)) {
                            List<Map<String, Object>> mapList = ApiManager.getMapListData(result);
                            List<TVProgram> tvPrograms = new ArrayList<TVProgram>();
                            for (Map<String, Object> map : mapList) {
                                // Each program gets its own copy of its response map.
                                TVProgram program = new TVProgram(new HashMap<>(map));
                                tvPrograms.add(program);
                            }

                            // キャッシュ
                            setTopTvProgramsCache(key, tvPrograms);
                            taskSource.setResult(tvPrograms);
                        } else {
                            taskSource.setError(new Exception("番組情報の取得に失敗"));
                        }
                    } else {
                        taskSource.setError(new Exception("通信に失敗"));
                    }
                    return null;
                }
            });
        }
        // On a cache miss this returns before the network continuation has run, so callers must
        // continue on the task instead of reading a result right away.
        return taskSource.getTask();
    }

}
