/*
 * Holds app-wide state in static fields: a table of progress dialogs keyed by activity, several
 * in-memory flags, and the sign-in status refresh. showHUD puts a spinner dialog into the table
 * and dismissHUD takes it out, so the two must be paired for each activity; isHUDVisible reads the
 * same table. updateStatus checks connectivity, asks the API for the user's total mile using the
 * stored UUID, writes sign-in state and mile through PersistentManager, and broadcasts
 * "notificationStatusUpdated" for listeners. The flags live only in memory and go back to their
 * initial values when the process restarts.
 */
package jp.co.syrodex.secondscreen.manager.core;

import android.app.Activity;
import android.app.ProgressDialog;

import bolts.Continuation;
import bolts.Task;

import com.google.common.base.Strings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.syrodex.secondscreen.manager.network.ApiManager;
import jp.co.syrodex.secondscreen.manager.network.NetworkManager;
import jp.co.syrodex.secondscreen.manager.tv.BookmarkManager;
import jp.co.syrodex.secondscreen.manager.tv.ClippingManager;
import jp.co.syrodex.secondscreen.util.LocalBroadcastUtil;

/**
 * アプリの全体状態を保存しておく
 */
public class ContextManager {
    
    /**
     * Public and mutable, so any class may read or overwrite it at any time.
     */
    public static String caption;
    
    // QR登録完了時に起動
    public static String qrSuccessUrl;
    
    private static boolean sIsNeedStatusUpdate = false;
    private static boolean sIsInterlocking = false;
    private static boolean sIsUpdateDialogShown = false;
    private static boolean sIsNeedShowDisasterPushDialog = false;
    
    /**
     * Maps each activity to the one dialog it is showing, in a concurrent map that calls from
     * different threads can read and write; an entry keeps its activity referenced until
     * dismissHUD removes it.
     */
    private static ConcurrentHashMap<Activity, ProgressDialog> sProgressDialogHolder = new ConcurrentHashMap<Activity, ProgressDialog>();
    
    public static void showHUD(Activity activity, String message) {
        // Allows at most one dialog per activity: a second call while one is showing does nothing,
        // even with a different message.
        if (activity != null && sProgressDialogHolder.get(activity) == null) {
        	ProgressDialog dialog = new ProgressDialog(activity);
        	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            if (message != null) {
            	dialog.setMessage(message);
            }
            // Not cancelable, so the back key cannot close it; only dismissHUD does.
            dialog.setCancelable(false);
            dialog.show();
            
            // Stored after show(), so isHUDVisible reports true from here until dismissHUD runs.
            sProgressDialogHolder.put(activity, dialog);
        }
    }
    
    public static void dismissHUD(Activity activity) {
        // A null activity or a missing entry makes this do nothing, so repeated calls have no
        // effect.
        if (activity != null && sProgressDialogHolder.get(activity) != null) {
            sProgressDialogHolder.get(activity).dismiss();
            sProgressDialogHolder.remove(activity);
        }
    }
    
    public static boolean isHUDVisible(Activity activity) {
        if (activity != null && sProgressDialogHolder.get(activity) != null) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public static void updateStatus() {
        // When offline it returns before the flag is cleared, so isNeedStatusUpdate stays true and
        // a later call can retry.
        if (!NetworkManager.isReachable()) {
            return;
        }
        // Cleared once a request is about to go out or the signed-out path runs, not when the
        // response arrives.
        sIsNeedStatusUpdate = false;
        
        if (!Strings.isNullOrEmpty(PersistentManager.getUuid())) {
            // Captured before the request so that the response can be compared with the state
            // stored beforehand.
            final boolean oldStatus = PersistentManager.isSignedIn();
            
            ApiManager.getTotalMile(PersistentManager.getUuid())
                .continueWith(new Continuation<Map<String, Object>, Void>() {
                    
                    @Override
                    public Void then(Task<Map<String, Object>> task) throws Exception {
                        if (task.isCompleted()) {
                            Map<String, Object> result = task.getResult();
                            
                            // If the API does not report success, the stored status and mile stay
                            // as they were and no broadcast is sent.
                            if (ApiManager.isSuccess(result)) {
                                Map data = (Map)ApiManager.getData(result);
                                boolean newStatus = false;
                                
                                {
                                    Object entry_type = data.get("entry_type");
                                    // Only a non-empty String entry_type counts as signed in; a
                                    // number, null or "" leaves newStatus false.
                                    if ((entry_type != null) &&
                                        !(entry_type instanceof Number && ((Number)entry_type).intValue() == 0) &&
                                        (entry_type instanceof String && ((String)entry_type).length() > 0)) {
                                        newStatus = true;
                                    }
                                }
                                
                                // Bookmarks and clippings are refreshed only when the sign-in
                                // state flips, and this happens before the new state is written
                                // below.
                                if (oldStatus != newStatus) {
                                    BookmarkManager.updateBookmarks();
                                    ClippingManager.updateClippings();
                                }
                                
                                if (newStatus) {
                                    PersistentManager.setSignedIn(true);
                                    // total_mile is read as a numeric string, so "1200" stores
                                    // 1200.
                                    PersistentManager.setMile(Integer.parseInt((String)data.get("total_mile")));
                                }
                                else {
                                    PersistentManager.setSignedIn(false);
                                    PersistentManager.setMile(0);
                                }
                                
                                // Sent only after a successful response, once the new values are
                                // stored, so listeners can read them.
                                LocalBroadcastUtil.send("notificationStatusUpdated");
                            }
                        }
                        
                        return null;
                    }
                });
        }
        else {
            // Without a UUID there is no account, so it signs out without any network call; the
            // stored mile is left untouched on this path.
            PersistentManager.setSignedIn(false);
            LocalBroadcastUtil.send("notificationStatusUpdated");
        }
    }
    
    public static boolean isNeedStatusUpdate() {
        return sIsNeedStatusUpdate;
    }
    
    public static void setNeedStatusUpdate(boolean flag) {
    	// Callers set this to request a refresh; updateStatus clears it.
    	sIsNeedStatusUpdate = flag;
    }
    
    public static boolean isInterlocking() {
        return sIsInterlocking;
    }
    
    public static void setInterlocking(boolean flag) {
        sIsInterlocking = flag;
    }
    
    public static boolean isUpdateDialogShown() {
        return sIsUpdateDialogShown;
    }
    
    public static void setUpdateDialogShown(boolean flag) {
        sIsUpdateDialogShown = flag;
    }

    /**
     * 訓練用緊急情報ダイアログの表示可否
     */
    public static boolean isNeedShowDisasterPushDialog() {
        return sIsNeedShowDisasterPushDialog;
    }

    /**
     * 訓練用緊急情報ダイアログの表示可否【有効、無効】設定
     * @param isNeedShowDisasterPushDialog ダイアログを表示するかしないか
     */
    public static void setIsNeedShowDisasterPushDialog(boolean isNeedShowDisasterPushDialog) {
        ContextManager.sIsNeedShowDisasterPushDialog = isNeedShowDisasterPushDialog;
    }
}
